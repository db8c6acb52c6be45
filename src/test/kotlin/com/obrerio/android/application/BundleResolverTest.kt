package com.obrerio.android.application

import com.obrerio.android.application.distribution.BundleResolver
import com.obrerio.android.application.distribution.SyncedCatalog
import com.obrerio.android.application.port.PresetSource
import com.obrerio.android.domain.distribution.PackageException
import com.obrerio.android.domain.distribution.SyncedApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleResolverTest {
    private val backend = FakeDistribution()
    private val store = FakeStore()
    private var preset: PresetSource? = null

    private fun resolver(checkWaitMs: Long = 2_000) = BundleResolver(
        backend, store, hostBuild = 1, hostVersion = "1.0.0", deviceId = "d",
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        presets = preset, checkWaitMs = checkWaitMs, synced = SyncedCatalog(),
    )

    private fun code(block: suspend () -> Unit) =
        assertThrows(PackageException::class.java) { runBlocking { block() } }.code

    @Test
    fun cachedBuildOpensWhenTheCheckIsLateAndUpdatesAfter() = runBlocking {
        store.bundles["a"] = installed(build("a", 1))
        backend.published["a"] = build("a", 2)
        backend.delayMs = 300
        val r = resolver(checkWaitMs = 20)
        assertEquals(1, r.resolve("a").manifest.buildNumber)
        r.lastBackgroundUpdate!!.join()
        assertEquals(2, store.bundles["a"]!!.manifest.buildNumber)

        backend.published["a"] = build("a", 3)
        backend.delayMs = 0
        assertEquals(3, resolver().resolve("a").manifest.buildNumber)
    }

    @Test
    fun forbiddenDeletesTheLocalCopy() {
        store.bundles["a"] = installed(build("a", 1))
        backend.error = "FORBIDDEN"
        assertEquals(1010, code { resolver().resolve("a") })
        assertNull(store.bundles["a"])
    }

    @Test
    fun offlineFallsBackToAPresetThenTheLastInstalledBuild() = runBlocking {
        backend.error = "NETWORK"
        assertEquals(1008, code { resolver().resolve("a") })
        preset = object : PresetSource {
            override suspend fun load(appId: String) = "zip".toByteArray() to build(appId, 7)
        }
        assertEquals(7, resolver().resolve("a").manifest.buildNumber)
        preset = null
        assertEquals(7, resolver().resolve("a", forceUpdate = true).manifest.buildNumber)
    }

    @Test
    fun backendCodesMapToStartCodes() {
        val r = resolver()
        assertEquals(1002, code { r.resolve("missing") })
        backend.error = "DEVICE_LIMIT"
        assertEquals(1006, code { r.resolve("a") })
        backend.error = "PREVIEW_TICKET"
        assertEquals(1007, code { r.resolve("a", verType = 2, previewTicket = "t") })
        backend.error = "BOOM"
        assertEquals(1099, code { r.resolve("a") })
    }

    @Test
    fun previewAlwaysAsksTheBackendWithItsTicket() = runBlocking {
        store.bundles["a"] = installed(build("a", 1, verType = 2))
        backend.published["a"] = build("a", 1, verType = 2)
        resolver().resolve("a", verType = 2, previewTicket = "t1")
        assertEquals(listOf("manifest a/2/t1"), backend.calls)
    }

    @Test
    fun syncSnapshotAnswersTheOpenAndForbiddenAppsAreDropped() = runBlocking {
        store.bundles["gone"] = installed(build("gone", 1))
        backend.synced = listOf(SyncedApp("a", build("a", 4), listOf("*")), SyncedApp("gone", null, null, "FORBIDDEN"))
        val r = resolver()
        assertTrue(r.sync(listOf("a", "gone")))
        assertNull(store.bundles["gone"])
        assertEquals(4, r.resolve("a").manifest.buildNumber)
        assertEquals(emptyList<String>(), backend.calls)
    }
}
