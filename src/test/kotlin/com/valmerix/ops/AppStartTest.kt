package com.valmerix.ops

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.obrerio.android.DwsAndroid
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.launcher.MainLauncher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.sip.SipStandIn

/** The app as a phone starts it: the launcher icon, the entry mini-app of the session, links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val run = RunningApp()
    // The SIP stand-in, in the test's sandbox: it knows each account by the app's session token.
    @get:Rule val pbx = object : ExternalResource() {
        val sip = SipStandIn({ run.get<TokenStore>().read() })
        override fun before() { sip.start() }
        override fun after() = sip.stop()
    }

    private fun running() = DwsAndroid.instance.getRunningAppList().map { it.appId }
    private fun onScreen(appId: String) = (run.top as? DwsMiniAppActivity)?.appId == appId && run.pageUrl() != null

    /**
     * The start command (README): launches the app as the launcher icon does, runs until the entry
     * mini-app is on screen or its open failed, prints the screen and writes it to target/screen.png.
     */
    @Test
    fun launcherIconOpensTheLoginEntry() {
        val main = run.launch()
        assertTrue("placeholder from the first frame", "Đang mở ứng dụng…" in run.texts(main))
        val launcher = run.get<MainLauncher>()
        runCatching { run.until { onScreen("dws.office.login") || launcher.state.value is MainLauncher.State.Failed } }
        val top = run.top
        println("foreground activity: ${top.javaClass.name}")
        println("texts: ${run.texts(top)}")
        println("page URL: ${run.pageUrl(top)}")
        val view = top.window.decorView
        val png = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        assertTrue(onScreen("dws.office.login"))

        // A second MainActivity hands its intent to the live one and finishes.
        val second = Robolectric.buildActivity(MainActivity::class.java, run.launcherIntent()).setup().get()
        assertTrue(second.isFinishing)
        assertEquals(listOf("dws.office.login"), running())
    }

    @Test
    fun signingInReopensTheEntryAsHome() {
        run.launch()
        run.until { onScreen("dws.office.login") }
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
        run.until { onScreen("dws.office.home") }
        assertEquals(listOf("dws.office.home"), running())
    }

}
