package com.valmerix.ops

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.obrerio.android.DwsAndroid
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.launcher.MainLauncher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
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
    fun eachChangeOfUserReopensTheEntry() {
        val main = run.launch()
        run.until { onScreen("dws.office.login") }
        signIn()
        run.until { onScreen("dws.office.home") }
        assertEquals(listOf("dws.office.home"), running())
        // The first signed-in user is asked for the notification permission, once per activity.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        Bridge.call("dowaoffice.signOut")
        run.until { onScreen("dws.office.login") }
        assertEquals(listOf("dws.office.login"), running())
        signIn()
        run.until { onScreen("dws.office.home") }
        assertSame(asked, shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun aFailedOpenShowsTheLauncherScreenAndRetryOpensTheEntry() {
        // Frames wait for the clock, so that the Compose spinner's endless animation can't hold the looper.
        ShadowChoreographer.setPaused(true)
        val launcher = run.get<MainLauncher>()
        standIns.dws.stop()
        val main = try {
            run.launch().also { main -> run.until { "Thử lại" in run.texts(main) } }
        } finally {
            standIns.dws.start()
        }
        assertTrue((launcher.state.value as MainLauncher.State.Failed).message in run.texts(main))
        run.click("Thử lại", main)
        run.until { onScreen("dws.office.login") }

        // Back on the host with the entry open sends the task back; the next return resumes the entry.
        comeBack(main)
        assertTrue(shadowOf(main).isTaskMovedToBack)
        CoroutineScope(Dispatchers.Main).launch { launcher.closeAll() }
        run.until { running().isEmpty() }
        comeBack(main)
        run.until { onScreen("dws.office.login") }
    }

    @Test
    fun aLinkWithDataWaitsForTheUserAndTheEntryReopensOnReturn() {
        val main = run.launch(link("dws.office.incoming"))
        run.until { onScreen("dws.office.login") }
        signIn()
        run.until { onScreen("dws.office.incoming") }
        assertEquals(listOf("dws.office.incoming"), running())
        run.top.finish()
        comeBack(main)
        run.until { onScreen("dws.office.home") }

        // A link that doesn't open, handed over by a second MainActivity, is toasted.
        Robolectric.buildActivity(MainActivity::class.java, link("dws.office.none")).setup()
        run.until { ShadowToast.getTextOfLatestToast()?.startsWith("Không mở được liên kết (") == true }
    }

    @Test
    fun pushExtrasOnALaunchIntentOpenTheirMiniApp() {
        run.launch()
        run.until { onScreen("dws.office.login") }
        signIn()
        run.until { onScreen("dws.office.home") }
        // The user has left the app; a notification tap starts MainActivity with the push's extras.
        run.activities.forEach { it.finish() }
        val main = run.launch(Intent(run.app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("type", "incomming").putExtra("extra", """{"arcID":7}"""))
        run.until { onScreen("dws.office.incoming") }
        assertFalse("on the detail page, not the tab shell", (run.top as DwsMiniAppActivity).isShell)
        assertFalse(main.intent.hasExtra("type"))
    }

    private fun signIn() = Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")

    private fun link(appId: String) = Intent(Intent.ACTION_VIEW, Uri.parse("dowaoffice://open?appId=$appId"))
        .setClassName(run.app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The user comes back to [main], as when the activity over it closes. */
    private fun comeBack(main: Activity) = InstrumentationRegistry.getInstrumentation().run {
        runOnMainSync { callActivityOnPause(main); callActivityOnResume(main) }
    }
}
