/*
 * Runs the HTTP client and its repositories against a local backend stub on a free port, and
 * records every request through a wrapping transport. The config comes from the app's asset file
 * with the port rewritten, so each repository built on `api` reaches the stub and shares one
 * client's token state. The stub starts before each test and stops after it. The recorded "path
 * status" list lets a test count token fetches and check the order of a 401 retry. The second test
 * checks how failures turn into DwsBackendException codes.
 */
package com.obrerio.android.infrastructure

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.domain.shared.sha256Hex
import com.obrerio.android.infrastructure.api.HttpCatalogRepository
import com.obrerio.android.infrastructure.api.HttpDistributionRepository
import com.obrerio.android.infrastructure.api.HttpPushRepository
import com.obrerio.android.infrastructure.api.HttpTelemetryRepository
import com.obrerio.android.infrastructure.config.DwsPackageConfig
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.http.HttpResponse
import com.obrerio.android.infrastructure.http.HttpTransport
import com.obrerio.android.infrastructure.http.UrlConnectionTransport
import com.obrerio.android.infrastructure.json.Json
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dws.DwsBackendStub
import stubs.dws.UserAssertion

/** The backend client and its repositories against the DWS stand-in. */
@RunWith(RobolectricTestRunner::class)
class DwsBackendClientTest {
    /** A free port, so runs beside other test JVMs on this machine do not clash on 18601. */
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = DwsBackendStub(port)
    /**
     * Only text of the exact form ":18601/" is rewritten, so asset URLs reach this test's stub
     * only if they carry that port followed by a slash.
     */
    private val config = DwsPackageConfig.fromJson(Json.parseObject(File("src/main/assets/dws-package-config.json").readText().replace(":18601/", ":$port/")))
    /**
     * Each entry is the URL part after "<port>/" plus the status, e.g. "api/v1/auth/token 200", in
     * the order the responses came back.
     */
    private val sent = ArrayList<String>()
    private val recording = object : HttpTransport {
        val real = UrlConnectionTransport()
        // The entry is added only after the real send returns, so a send that throws records
        // nothing.
        override fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse =
            real.send(method, url, headers, body).also { sent += "${url.substringAfter("$port/")} ${it.status}" }
    }
    /**
     * All repositories below share this one client, so they share the token it holds.
     */
    private val api = DwsApiClient(config, recording)
    private val distribution = HttpDistributionRepository(api)

    @Before fun start() { stub.start() }
    @After fun stop() = stub.stop()

    /**
     * Yields the DwsBackendException code, or "none" when the block completes; any other exception
     * propagates and fails the test.
     */
    private fun code(block: suspend () -> Unit): String =
        try { runBlocking { block() }; "none" } catch (e: DwsBackendException) { e.code }

    @Test
    fun launchCallsShareOneTokenAndRefreshItOnceOn401() = runBlocking {
        assertTrue(HttpCatalogRepository(api).miniApps(null, false).any { it.id == "dws.office.home" })
        val manifest = distribution.manifest("dws.office.home", 0, "dev-1", null)
        assertTrue("custom.*" in distribution.grants("dws.office.home"))
        // The limit is 64 × 1024 × 1024 = 67,108,864 bytes, far above the package, and the
        // checksum compare proves the bytes arrived whole.
        val zip = distribution.download(manifest.packageUrl!!, 64L * 1024 * 1024)
        assertEquals(manifest.packageSha256, sha256Hex(zip))
        // Four backend calls have run by now, yet only one token request, so the token is fetched
        // once and reused.
        assertEquals(1, sent.count { it.startsWith("api/v1/auth/token") })

        // Once the stub expires its tokens, the next call is refused with 401 and has to fetch a
        // new token.
        stub.expireTokens()
        assertTrue(HttpCatalogRepository(api).children("dws.office.home").any { it.id == "dws.office.incoming" })
        // The filter keeps the launch's first token fetch, then the refused call, exactly one
        // refetch and one successful retry.
        assertEquals(listOf("api/v1/auth/token 200", "api/v1/runtime/apps/dws.office.home/children 401",
            "api/v1/auth/token 200", "api/v1/runtime/apps/dws.office.home/children 200"),
            sent.filter { "token" in it || "children" in it })
    }

    @Test
    fun errorsBecomeBackendCodes() {
        assertEquals("NOT_FOUND", code { distribution.manifest("no.such.app", 0, null, null) })
        // Blocking the app makes grants fail; the block is cleared before the manifest call below,
        // so that call is not refused too.
        stub.blocked += "dws.office.home"
        assertEquals("FORBIDDEN", code { distribution.grants("dws.office.home") })
        stub.blocked.clear()
        val url = runBlocking { distribution.manifest("dws.office.home", 0, null, null) }.packageUrl!!
        // A 16-byte limit is below any real package, so the download stops with PACKAGE_TOO_LARGE.
        assertEquals("PACKAGE_TOO_LARGE", code { distribution.download(url, 16) })
        // A body that is not JSON gives HTTP_<status>; a refused connection gives NETWORK.
        val html = object : HttpTransport {
            override fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?) =
                HttpResponse(502, emptyMap(), "<html>bad gateway</html>".toByteArray())
        }
        // A separate client on the canned 502 transport, so this request never reaches the stub.
        assertEquals("HTTP_502", code { DwsApiClient(config, html).getJson("sync") })
        stub.stop()
        // With the stub stopped the connection is refused.
        assertEquals("NETWORK", code { api.getJson("sync") })
    }
}
