/*
 * Drives the DwsAndroid facade end to end under Robolectric, against a DwsBackendStub that runs
 * for the whole class. Each test gets a fresh facade: the field initializer clears the static
 * "current" field before init, and reset clears it again after the test. Suspending calls go
 * through call, which runs them on the IO dispatcher while this thread turns the main looper, so
 * any step that hops to the main thread can finish. Results are read from the running list, the
 * page stack, the stub's recorded launches, contact codes and subscriptions, and the script last
 * evaluated in a page's WebView. Work that ends in the background is awaited by polling loops with
 * a fixed number of tries.
 */
package com.obrerio.android

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.obrerio.android.application.identity.IdentityUseCases
import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.application.port.OsPermissionPort
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.device.DeviceDrivers
import com.obrerio.android.device.LocationFix
import com.obrerio.android.device.ScanResult
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.host.DesignTokens
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.domain.permission.PermissionState
import com.obrerio.android.domain.shared.DomainException
import com.obrerio.android.infrastructure.config.DwsConfig
import com.obrerio.android.presentation.page.WebViewPage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.dws.DwsBackendStub
import stubs.dws.UserAssertion

/** The facade as the host calls it, against the DWS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DwsAndroidTest {
    /**
     * The stub is shared by every test and only starts and stops once per class, so what it
     * records builds up from test to test; assertions on its launches therefore filter by app id
     * instead of counting.
     */
    companion object {
        private val backend = DwsBackendStub()
        const val HOME = "dws.office.home"
        const val LOGIN = "dws.office.login"

        @BeforeClass @JvmStatic fun up() { backend.start() }
        @AfterClass @JvmStatic fun down() { backend.stop() }
    }

    // A test class that ran before may have left its instance behind: each test starts a fresh one.
    private val dws = reset().let { DwsAndroid.init(RuntimeEnvironment.getApplication()) }

    @After
    fun reset() {
        // Passing null as the target works because the field is static; once it is cleared, the
        // next DwsAndroid.init starts from no instance.
        DwsAndroid::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
    }

    /** Runs [block] off the main thread while the main looper turns, as the host's coroutines see it. */
    private fun <T> call(block: suspend () -> T): T {
        // The block runs on the IO pool, not on this thread, because the main looper only runs
        // posted work when this thread idles it; awaiting here would stop it from turning.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // The looper's clock moves about as fast as the real one, so delays on the main thread end.
        val until = System.currentTimeMillis() + 60_000
        // Each pass moves the looper's clock 5 ms and sleeps 5 ms of real time, so main-thread
        // delays end at about the real pace; after 60 s of wall time the loop gives up.
        while (!job.isCompleted && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        // A call that is still pending after the deadline fails the test with an
        // IllegalStateException instead of hanging it.
        check(job.isCompleted) { "The call did not finish in a minute." }
        // The job has already completed, so this returns at once with its value, or rethrows what
        // the block threw; the test without client credentials relies on that rethrow.
        return runBlocking { job.await() }
    }

    /**
     * Ids of the running apps, in the launcher's order.
     */
    private fun running() = dws.getRunningAppList().map { it.appId }

    /** What the last script sent into [appId]'s top page said. */
    private fun lastFrame(appId: String): String? {
        // Both !! throw if the app is not running or its stack is empty, and the cast expects the
        // top page to be a WebViewPage.
        val runtime = dws.runtimeOf(appId)!!
        val page = runtime.viewOf(runtime.stack.top!!.pageId) as WebViewPage
        // Robolectric's WebView shadow keeps only the last string passed to evaluateJavascript, so
        // this is the newest frame only.
        return shadowOf(page.webView).lastEvaluatedJavascript
    }

    /**
     * Accounts built with the same sub carry the same id, which is how the account test tells the
     * same user from a new one.
     */
    private fun user(sub: String) = AccountInfo(sub, "User $sub", assertionProvider = { UserAssertion.issue(mapOf("sub" to sub)) })


    @Test
    fun startByIdRunsTheAppAndReportsTheLaunch() {
        // A code of 0 is a successful start; page paths may carry a query string, which is cut off
        // before comparing.
        assertEquals(0, call { dws.startMiniAppWithId(HOME) }.code)
        assertEquals(listOf(HOME), running())
        assertEquals(listOf("pages/index/index"), dws.getPageStack(HOME).map { it.substringBefore("?") })
        // The launch is reported in the background.
        call { repeat(100) { if (backend.launches.none { it["appId"] == HOME && it["succeeded"] == true }) Thread.sleep(50) } }
        assertTrue(backend.launches.any { it["appId"] == HOME && it["succeeded"] == true })
        call { dws.stopMiniApp(HOME) }
        assertEquals(emptyList<String>(), running())
        // An app of the stand-in's that opens only from its parent is refused on its own.
        assertEquals(1002, call { dws.startMiniAppWithId("dws.office.attachments") }.code)
    }

    @Test
    fun startFromTheCatalogListingLandsInRecent() {
        // first throws if the catalog has no listing for LOGIN.
        val listing = call { dws.getMiniAppList() }.first { it.id == LOGIN }
        assertEquals(0, call { dws.startMiniApp(listing) }.code)
        // The recent entry is written once the app reports STARTED, after its first page shows.
        call { repeat(100) { if (dws.getRecentList().isEmpty()) Thread.sleep(50) } }
        assertEquals(listOf(LOGIN), call { dws.getRecentList() }.map { it.appId })
    }

    @Test
    fun startFromALink() {
        assertEquals(0, call { dws.startMiniAppWithLink("dowaoffice://open?appId=$LOGIN") }.code)
        // A link with a scheme other than dowaoffice is refused with 1002 and starts nothing, so
        // only the first link's app is running after it.
        assertEquals(1002, call { dws.startMiniAppWithLink("other://open?appId=$LOGIN") }.code)
        assertEquals(listOf(LOGIN), running())
    }

    @Test
    fun scanAsksForTheCameraFirst() {
        // camera and scans are captured by the ports below, so the test can change the permission
        // status between the two starts and count the scans.
        var camera = OsPermissionStatus.PERMANENTLY_DENIED
        var scans = 0
        dws.setOsPermissionHandler(object : OsPermissionPort {
            override suspend fun status(permission: String) = camera
            override suspend fun request(permission: String) = false
            override suspend fun openSystemSettings() = false
        })
        dws.setDeviceDrivers(object : DeviceDrivers {
            override fun locationServiceEnabled() = false
            // Members that throw through error would fail the test if a start by scan called them.
            override suspend fun currentLocation(highAccuracy: Boolean): LocationFix = error("unused")
            override fun watchLocation(highAccuracy: Boolean, onFix: (LocationFix) -> Unit): () -> Unit = error("unused")
            override suspend fun scan(): ScanResult { scans++; return ScanResult("dowaoffice://open?appId=$LOGIN", "QR_CODE") }
            override suspend fun pickImages(camera: Boolean, count: Int, compress: Boolean, newFile: (String) -> File): List<File> = error("unused")
            override suspend fun saveImageToAlbum(file: File) = error("unused")
            override fun imageSize(file: File): Pair<Int, Int>? = null
        })
        // With the camera permanently denied and requests refused, the start answers 1009 before
        // the scanner is ever called.
        assertEquals(1009, call { dws.startMiniAppByScan() }.code)
        assertEquals(0, scans)
        camera = OsPermissionStatus.GRANTED
        // Once the camera is granted, the scan returns a link to LOGIN, and that app is the one
        // started.
        assertEquals(0, call { dws.startMiniAppByScan() }.code)
        assertEquals(listOf(LOGIN), running())
    }

    @Test
    fun runningAppsMoveBetweenFrontAndBackAndAllStop() {
        call { dws.startMiniAppWithId(LOGIN) }
        call { dws.startMiniAppWithId(HOME) }
        // Bringing the host to the front detaches every running app.
        call { dws.moveHostToFront() }
        assertTrue(dws.launcher.apps.all { it.isDetached })
        call { dws.moveMiniAppToFront(LOGIN) }
        // LOGIN was started first, yet after it is moved to the front the list reads HOME then
        // LOGIN.
        assertEquals(listOf(HOME, LOGIN), running())
        assertFalse(dws.runtimeOf(LOGIN)!!.isDetached)
        call { dws.stopAllMiniApp() }
        assertEquals(emptyList<String>(), running())
    }


    @Test
    fun pushMessagesReachAllAppsOrTheNamedOne() {
        call { dws.startMiniAppWithId(LOGIN) }
        call { dws.startMiniAppWithId(HOME) }
        // A message without dws_app_id goes to every running app; idling the looper runs the
        // posted scripts before the frames are read.
        dws.deliverPushMessage(mapOf("k" to "v1"), "T1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastFrame(LOGIN)!!.contains("v1"))
        assertTrue(lastFrame(HOME)!!.contains("v1"))
        // With dws_app_id set, only HOME's page receives v2, while LOGIN's last frame still holds
        // the earlier message.
        dws.deliverPushMessage(mapOf("dws_app_id" to HOME, "k" to "v2"), "T2")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(lastFrame(LOGIN)!!.contains("v2"))
        assertTrue(lastFrame(HOME)!!.contains("v2"))
    }

    @Test
    fun themeChangesAreBroadcastToPages() {
        call { dws.startMiniAppWithId(LOGIN) }
        // No idle call comes between setTheme and reading the frame, so the script must reach the
        // WebView on this thread during the call; the regex matches, for example, "mode":"light".
        dws.setDesignTokens(DesignTokens.DEFAULTS)
        dws.setTheme("light")
        assertTrue(lastFrame(LOGIN)!!.contains(Regex("mode\\W+light")))
        dws.setTheme("dark")
        assertTrue(lastFrame(LOGIN)!!.contains(Regex("mode\\W+dark")))
    }

    @Test
    fun aNewAccountStopsTheApps() {
        dws.setAccount(user("101"))
        call { dws.startMiniAppWithId(LOGIN) }
        // Setting an account with the same sub again leaves the app running; the idle flushes any
        // stop that was posted to the main thread.
        dws.setAccount(user("101"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LOGIN), running())
        dws.setAccount(user("102"))
        // A different sub stops every app; polls up to 200 times, 20 ms apart.
        call { repeat(200) { if (running().isNotEmpty()) Thread.sleep(20) } }
        assertEquals(emptyList<String>(), running())
    }

    @Test
    fun cacheJobsDownloadAndDrop() {
        // With download = true, both apps end up with an installed build for version type 0.
        call { dws.preDownloadMiniApp(listOf(LOGIN, HOME), download = true) }
        assertNotNull(call { dws.bundles.installed(LOGIN, 0) })
        // Deleting one app's cache leaves the other's build in place, while clearing the whole
        // cache removes it.
        call { dws.deleteMiniAppCache(LOGIN) }
        assertNull(call { dws.bundles.installed(LOGIN, 0) })
        assertNotNull(call { dws.bundles.installed(HOME, 0) })
        call { dws.clearMiniAppCache() }
        assertNull(call { dws.bundles.installed(HOME, 0) })
    }


    @Test
    fun syncFetchesTheListedApps() {
        call { dws.clearMiniAppCache() }
        // syncMiniApps is called outside call and returns before its work is done, so the install
        // is polled for afterwards.
        dws.syncMiniApps(listOf(LOGIN))
        call { repeat(200) { if (dws.bundles.installed(LOGIN, 0) == null) Thread.sleep(20) } }
        assertNotNull(call { dws.bundles.installed(LOGIN, 0) })
    }

    @Test
    fun withoutClientCredentialsTheHostTokenAuthorizesTheBackend() {
        // After reset, a second init can take its own config; dws still points to the earlier
        // instance and is used here only to read its config.
        reset()
        val pkg = dws.config.packageConfig.copy(clientId = null, clientSecret = null)
        val own = DwsAndroid.init(RuntimeEnvironment.getApplication(), DwsConfig(dws.config.settings, pkg))
        // With no client id or secret and no token provider, the catalog request fails, and
        // runCatching catches the exception that call rethrows.
        assertTrue(runCatching { call { own.getMiniAppList() } }.isFailure)
        // A provider that issues a stub assertion for sub 101 is enough for the backend to accept
        // the catalog request.
        own.setAccessTokenProvider { UserAssertion.issue(mapOf("sub" to "101")) }
        assertTrue(call { own.getMiniAppList() }.any { it.id == LOGIN })
    }

    @Test
    fun identityUseCasesAgainstTheBackend() {
        // The identity use cases are a private field of the facade, so they are read through
        // reflection.
        val identity = DwsAndroid::class.java.getDeclaredField("identity").apply { isAccessible = true }.get(dws) as IdentityUseCases
        dws.setConsentHandler(object : ConsentPort {
            override suspend fun confirmLogin(app: AppInfo) = true
            override suspend fun confirmUserProfile(app: AppInfo, account: AccountInfo, reason: String) = true
            override suspend fun confirmContact(app: AppInfo, kind: ContactKind, masked: String) = true
            // Consent accepts only mail.new; every other template is left out of the answer.
            override suspend fun confirmSubscribe(app: AppInfo, templates: List<MessageTemplateInfo>) = mapOf("mail.new" to true)
            override suspend fun explainSystemPermission(app: AppInfo, permission: String, reason: String?) {}
            override suspend fun systemPermissionBlocked(app: AppInfo, permission: String) = false
            override suspend fun confirmPermission(app: AppInfo, permission: String, reason: String?) = false
            override suspend fun permissionSettings(app: AppInfo, current: Map<String, PermissionState>): Map<String, Boolean>? = null
        })
        // The phone and email claims in the assertion are what the contact lookup gives back.
        val me = AccountInfo("101", "User 101", assertionProvider = {
            UserAssertion.issue(mapOf("sub" to "101", "phone" to "0901234567", "email" to "ann@example.com"))
        })
        val app = AppInfo(HOME)
        // The nickname comes from the account's display name, and avatarUrl is empty.
        assertEquals(mapOf("nickName" to "User 101", "avatarUrl" to ""), call { identity.userProfile(app, me, "why") }["userInfo"])
        val (phoneCode, _) = call { identity.contact(app, me, ContactKind.PHONE) }
        // The first value of the contact result is a code, and the stub keeps the phone number as
        // the third item of that code's record.
        assertEquals("0901234567", backend.contactCodes[phoneCode]!!.third)
        // doc.due is missing from the consent answer, so it comes back as "reject" next to
        // mail.new's "accept".
        assertEquals(mapOf("mail.new" to "accept", "doc.due" to "reject"), call { identity.subscribe(app, me, listOf("mail.new", "doc.due")) })
        // The stub keys subscriptions as account/app/template.
        assertEquals("accept", backend.subscriptions["101/$HOME/mail.new"])
    }
}
