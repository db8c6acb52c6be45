/*
 * Checks route patterns, manifest defaults merged into AppConfig, the URI built for a remote
 * entry, numeric version comparison, and the host build and version floor of BundleIntegrity.
 */
package com.obrerio.android.domain.spec

import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.BundleIntegrity
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.PackageException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutingAndVersionsTest {

    @Test
    fun routePatternsMatchSegmentBySegment() {
        // ":id" binds exactly one segment, percent-decoded, so "a%20b" gives "a b". Too few or too
        // many segments, or another literal, give null.
        val p = RoutePattern("product/:id")
        assertEquals(mapOf("id" to "a b"), p.match("product/a%20b"))
        assertNull(p.match("product"))
        assertNull(p.match("product/1/reviews"))
        assertNull(p.match("order/1"))
        // A single parameter never spans slashes.
        assertNull(RoutePattern(":name").match("a/b/c"))
    }

    @Test
    fun manifestRoutesMakePagesAddressable() {
        // The manifest's deep-link pattern "item/:sku" makes matching routes addressable pages,
        // and "/home" declared with a slash is found as "home".
        val manifest = LaunchManifest("m", "M", "1.0.0", 1, 0, routing = RoutingConfig(deepLinkPatterns = listOf("item/:sku")))
        val app = AppConfig.fromJson(mapOf("pages" to listOf("/home"))).withManifestDefaults(manifest)
        assertTrue(app.hasPage("home"))
        assertTrue(app.hasPage("item/42"))
        assertFalse(app.hasPage("item/42/x"))
        assertEquals(mapOf("sku" to "42"), app.paramsFor("item/42"))
        // With no window title of its own, the page takes the manifest name "M".
        assertEquals("M", app.windowFor("home").title)
    }

    @Test
    fun remotePagesKeepTheirEscapedPathsAndAddTheQuery() {
        val remote = LaunchManifest("m", "M", "1", 1, 0, entry = EntryConfig(EntryMode.REMOTE, "https://h.example/a%20b/index.html?x=1#top"))
        // The escaped path stays "%20", the fragment "#top" is dropped, and q is appended after
        // "x=1" with its space as "%20".
        assertEquals("https://h.example/a%20b/index.html?x=1&q=a%20b", remote.remoteUri("index", mapOf("q" to "a b")))
    }

    @Test
    fun versionsCompareNumericallyByThreeSegments() {
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0)
        assertTrue(compareVersions("1.2", "1.2.1") < 0)
        assertEquals(0, compareVersions("2.0.0.7", "2.0"))
    }

    @Test
    fun hostFloorRefusesOlderHosts() {
        val needs = LaunchManifest("m", "M", "1", 1, 0, minHostBuild = 5, minHostVersion = "2.3.0")
        // checkHost takes the manifest, host build and host version. Build 4 fails even with
        // version 9.0.0, and "2.2.9" fails under "2.3.0", both with code 1005. "2.10.0" passes
        // because 10 > 3.
        assertEquals(1005, assertThrows(PackageException::class.java) { BundleIntegrity.checkHost(needs, 4, "9.0.0") }.code)
        assertEquals(1005, assertThrows(PackageException::class.java) { BundleIntegrity.checkHost(needs, 5, "2.2.9") }.code)
        BundleIntegrity.checkHost(needs, 5, "2.10.0")
    }
}
