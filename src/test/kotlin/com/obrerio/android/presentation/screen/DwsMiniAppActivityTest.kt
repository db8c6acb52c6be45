package com.obrerio.android.presentation.screen

import android.content.ClipboardManager
import android.os.Vibrator
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.config.DwsConfig
import com.obrerio.android.presentation.RunningPage
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.await
import com.obrerio.android.presentation.UiTesting.findText
import com.obrerio.android.presentation.UiTesting.idle
import com.obrerio.android.presentation.UiTesting.onMain
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.delay
import stubs.dws.DwsBackendStub

@RunWith(RobolectricTestRunner::class)
class DwsMiniAppActivityTest {
    // A free port, so that test runs beside this one don't collide on the stand-in's own.
    private val backend = DwsBackendStub(port = java.net.ServerSocket(0).use { it.localPort }).start()

    init {
        // Each test starts its own instance against its own stand-in.
        RunningPage.forgetDws()
    }

    @After
    fun stop() {
        backend.stop()
        RunningPage.forgetDws()
    }

    /** The next mini-app screen the navigator started, created and shown. */
    private fun nextScreen(): DwsMiniAppActivity {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == DwsMiniAppActivity::class.java.name }
        return Robolectric.buildActivity(DwsMiniAppActivity::class.java, intent).setup().get()
    }

    /** Lets the page's first-paint wait run out, as no page script runs here. */
    private fun drawn() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

    @Test
    fun startedAppShowsItsPageWithNavBarAndPopsOnBack() {
        val config = DwsConfig.load(readAsset = { name ->
            app.assets.open(name).use { it.reader().readText() }.replace(":${DwsBackendStub.PORT}/", ":${backend.port}/")
        })
        val dws = DwsAndroid.init(app, config)
        val started = await(onMain { dws.startMiniAppWithId("dws.office.home") })
        assertTrue(started.toString(), started.isOk)

        val home = nextScreen()
        drawn()
        val views = generateSequence(listOf<android.view.View>(home.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .ifEmpty { null }
        }.flatten()
        val webView = views.filterIsInstance<WebView>().single()
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex("https://[0-9a-f]{16}\\.mini\\.dws/index\\.html")))
        // An entry page draws its own bar unless app.json says otherwise: no title in the native one.
        assertEquals(null, findText(home.window.decorView, "Office"))

        // The page's bridge reaches the device: the page plays its part by posting frames.
        val bridge = shadowOf(webView).getJavascriptInterface("DwsBridge")
        val post = { frame: String -> bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, frame) }
        post("""{"t":"hs","v":1,"app":"dws.office.home"}""")
        post("""{"t":"inv","id":1,"api":"device.writeClipboard","p":{"text":"hi"}}""")
        post("""{"t":"inv","id":2,"api":"device.vibrate","p":{"durationMs":5000}}""")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        await(onMain { while (!clipboard.hasPrimaryClip()) delay(20) })
        assertEquals("hi", clipboard.primaryClip!!.getItemAt(0).text.toString())
        await(onMain { while (shadowOf(app.getSystemService(Vibrator::class.java)!!).milliseconds == 0L) delay(20) })
        assertEquals(1000L, shadowOf(app.getSystemService(Vibrator::class.java)!!).milliseconds)

        // app.json shows the capsule; its more button opens the menu, with the way back home under the app's name.
        val runtime = dws.runtimeOf("dws.office.home")!!
        val (more, close) = views.filterIsInstance<ImageButton>().filter { it.isShown }.toList()
        more.performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(findText(sheet, "Office"))
        assertNotNull(findText(sheet, "Back to home page"))
        ShadowDialog.getLatestDialog().cancel()

        // A pushed page opens its own screen on top, with its own title.
        onMain { runtime.navigateTo("pages/me/me") }
        drawn()
        val me = nextScreen()
        assertEquals(runtime.stack.top!!.pageId, me.pageId)
        assertNotNull(findText(me.window.decorView, "Account"))

        // System back pops that page off the stack and closes its screen.
        me.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(me.isFinishing)
        assertEquals(listOf("pages/index/index"), runtime.stack.pages.map { it.route })

        // Close leaves the app running behind its closed screen.
        close.performClick()
        idle()
        assertTrue(home.isFinishing)
        assertEquals(listOf("dws.office.home"), dws.getRunningAppList().map { it.appId })
    }

    @Test
    fun tabAppShowsTheShellSwitchesTabsAndLeavesOnBack() {
        val incoming = RunningPage(backend, "dws.office.incoming")
        val shell = incoming.screen
        val runtime = incoming.dws.runtimeOf("dws.office.incoming")!!
        assertTrue(shell.isShell)
        // app.json's preloadTabs: the other tab's page is made once the first one has drawn.
        RunningPage.until { runtime.stack.tabPages.any { it.route == "pages/search/search" && runtime.viewOf(it.pageId) != null } }
        val search = findText(shell.window.decorView, "Search")!!
        assertEquals(0xFF666666.toInt(), search.currentTextColor)

        (search.parent as android.view.View).performClick()
        RunningPage.until { runtime.stack.top?.route == "pages/search/search" }
        idle()
        // The shell now holds the search tab's page, and the bar marks its tab.
        assertEquals(0xFF1E7B4F.toInt(), search.currentTextColor)
        val page = runtime.viewOf(runtime.stack.top!!.pageId) as com.obrerio.android.presentation.page.WebViewPage
        assertTrue(page.webView.rootView === shell.window.decorView)

        // Back from the shell leaves the app running in the background.
        shell.onBackPressedDispatcher.onBackPressed()
        RunningPage.until { runtime.isDetached }
        assertTrue(shell.isFinishing)
    }
}
