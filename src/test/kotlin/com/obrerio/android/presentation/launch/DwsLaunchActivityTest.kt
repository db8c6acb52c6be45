/*
 * Checks the screen shown while a mini app's bundle resolves. The first test points a fresh
 * DwsAndroid at a socket that accepts connections but never answers, so the start stays pending.
 * It then checks the default title and icon, and expects Back to finish the screen and end the
 * start with code 1009. The second test drives AndroidLaunchScreen directly: hide() finishes the
 * screen, even when it comes before the screen activity exists, and never runs the cancel
 * callback.
 */
package com.obrerio.android.presentation.launch

import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.runtime.LaunchInfo
import com.obrerio.android.infrastructure.config.DwsConfig
import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.RunningPage
import com.obrerio.android.presentation.RunningPage.Companion.until
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.await
import com.obrerio.android.presentation.UiTesting.findText
import com.obrerio.android.presentation.UiTesting.onMain
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dws.DwsBackendStub

@RunWith(RobolectricTestRunner::class)
class DwsLaunchActivityTest {
    /**
     * Builds the activity from the next intent the app started, so each call consumes one started
     * intent.
     */
    private fun nextLaunchScreen() = Robolectric.buildActivity(DwsLaunchActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    @Test
    fun showsWhileTheBundleResolvesAndBackCancelsTheStart() {
        // A backend that takes the connection and never answers keeps the bundle resolving.
        val silent = ServerSocket(0)
        val held = CopyOnWriteArrayList<Socket>()
        // The daemon thread holds every accepted socket open, so requests hang; once `silent`
        // closes, accept throws and runCatching ends the loop.
        Thread { runCatching { while (true) held += silent.accept() } }.apply { isDaemon = true }.start()
        // The previous instance is dropped so init builds one with this config.
        RunningPage.forgetDws()
        val dws = DwsAndroid.init(app, DwsConfig.load(readAsset = { name ->
            app.assets.open(name).use { it.reader().readText() }.replace(":${DwsBackendStub.PORT}/", ":${silent.localPort}/")
        }))
        val start = onMain { dws.startMiniAppWithId("dws.office.home") }
        // Waits until the launch screen's intent has been queued.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val screen = nextLaunchScreen().get()
        // Without a title or icon the app id stands in, its first letter as the icon.
        assertNotNull(findText(screen.window.decorView, "dws.office.home"))
        assertNotNull(findText(screen.window.decorView, "D"))

        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
        // Closing the server and the held sockets unblocks any request still waiting on them, so
        // the cancelled start can finish.
        silent.close()
        held.forEach { it.close() }
        // The test expects code 1009 for a start cancelled by Back.
        assertEquals(1009, await(start).code)
        // Drops this instance so later tests get a fresh one.
        RunningPage.forgetDws()
    }

    @Test
    fun hideClosesTheScreenEvenBeforeItIsUp() {
        val launch = AndroidLaunchScreen(app, ActivityTracker())
        var cancelled = false
        val handle = launch.show(LaunchInfo("a", "Mail", null)) { cancelled = true }
        val shown = nextLaunchScreen().get()
        assertNotNull(findText(shown.window.decorView, "Mail"))
        handle.hide()
        assertTrue(shown.isFinishing)

        // hide() runs before nextLaunchScreen creates the activity, and the activity built
        // afterwards is already finishing.
        launch.show(LaunchInfo("b", null, null)) { cancelled = true }.hide()
        assertTrue(nextLaunchScreen().get().isFinishing)
        // Neither hide ran the cancel callback.
        assertFalse(cancelled)
    }
}
