/*
 * Drives the app lock through a whole App under Robolectric, against one account server shared by
 * the class. Each test signs in through the bridge, turns the lock on by answering the biometric
 * prompt with success, and then moves the app between background and foreground by sending process
 * lifecycle events by hand. foreground() turns whatever activity the app starts into a running
 * lock screen, and background() stops the base screen around the process ON_STOP. The password and
 * sign-out cases make biometrics unusable first. They then drive the lock screen's Compose fields
 * and buttons through semantics actions and shown texts.
 */
package com.valmerix.ops.core.security

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.valmerix.ops.App
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.RunningApp
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.pump
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.office.TestKeyStore
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stubs.office.OfficeAccountStub

/**
 * The app lock of the real App against the office stand-in. ProcessLifecycleOwner is a singleton
 * attached to the first App of the JVM and outlives each test's App: the tests play the process's
 * part on its lifecycle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppLockTest {
    /**
     * Starts one account server before the first test and stops it after the last.
     */
    companion object {
        private lateinit var office: OfficeAccountStub

        @BeforeClass @JvmStatic fun up() { office = OfficeAccountStub().start() }

        @AfterClass @JvmStatic fun down() { office.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not fields, because each test's App starts a new Koin graph and a stored
     * reference would go stale once tearDown stops Koin.
     */
    private val lock get() = GlobalContext.get().get<AppLock>()
    private val session get() = GlobalContext.get().get<SessionManager>()
    /**
     * Through this shadow a test decides whether biometrics report as usable: setUp turns them on
     * and passwordScreen turns them off.
     */
    private val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
    /**
     * Casting to LifecycleRegistry lets the tests push process lifecycle events themselves.
     */
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    /** Reads and taps the screens. */
    private val ui = RunningApp()

    /** The screen the app shows under the lock. */
    private lateinit var base: ActivityController<FragmentActivity>

    @Before fun setUp() {
        TestKeyStore.install()
        biometrics.setCanAuthenticate(true)
        // A plain activity resumed under the lock, which background() pauses and brings back.
        base = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"))
        // Enabling is started without waiting on it, because it only finishes once the biometric
        // prompt it opens is answered. pump waits for the prompt, the shadow answers it, and then
        // pump waits for the call to complete.
        val enabling = Bridge.start("dowaoffice.appLock.enable")
        pump { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        pump { enabling.isCompleted }
        assertTrue(lock.isOn)
    }

    /** The lock left on would outlive this App on the shared process lifecycle. */
    @After fun tearDown() {
        lock.disable()
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Koin is stopped last, so that the disable call above still reaches the current graph
        // through the lock getter.
        stopKoin()
    }

    /** The process comes to the foreground: the lock screen it starts, if any, as the system would start it. */
    private fun foreground(): ActivityController<AppLockActivity>? {
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // If ON_START leads to no started activity, the null tells the caller the lock stayed
        // down.
        val intent = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(AppLockActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch the intent on its own, so the test builds the activity from
        // it and runs it to resumed.
        return Robolectric.buildActivity(AppLockActivity::class.java, intent).setup()
    }

    /**
     * The base screen pauses and stops before the process ON_STOP and comes back after it, so the
     * next foreground() call sees a fresh return to the app.
     */
    private fun background() {
        base.pause().stop()
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        base.start().resume()
    }

    @Test
    fun shownAtStartAndOnReturnWhileOn() {
        val screen = foreground()!!
        // Another screen starting while the lock is up brings the lock back to the front.
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Reading nextStartedActivity here also consumes that intent, so the later foreground()
        // calls don't mistake it for a new lock screen. The flag must be set on it.
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // Unlocked with biometrics, prompted as the lock screen resumes.
        pump { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The lock screen finishes itself after the successful prompt, and the test then tears it
        // down by hand.
        pump { screen.get().isFinishing }
        screen.pause().stop().destroy()
        // Shown once per return: not again while the app stays in front.
        assertNull(foreground())
        background()
        foreground()!!.pause().stop().destroy()
        // Off: not shown on return.
        assertEquals(false, Bridge.call("dowaoffice.appLock.disable").let { (it as Map<*, *>)["enabled"] })
        background()
        assertNull(foreground())
    }

    @Test
    fun passwordUnlocksWithANewSignInAndAWrongOneIsRefused() {
        val screen = passwordScreen()
        type(screen, "wrong")
        ui.click("Mở khoá", screen)
        // Waits for the refusal text, then checks that the lock screen stays open.
        pump { "Wrong phone number or password." in ui.texts(screen) }
        assertFalse(screen.isFinishing)
        // Keeps the token from before the retry, to show that the right password signs in anew
        // rather than reusing the old session.
        val token = GlobalContext.get().get<TokenStore>().read()
        type(screen, "office123")
        ui.click("Mở khoá", screen)
        pump { screen.isFinishing }
        // A changed token is the new sign-in, and the lock stays on after it.
        assertNotEquals(token, GlobalContext.get().get<TokenStore>().read())
        assertTrue(lock.isOn)
    }

    @Test
    fun signOutFromTheLockScreenTurnsTheLockOff() {
        val screen = passwordScreen()
        ui.click("Đăng xuất", screen)
        // The first tap only opens a confirmation dialog. Its text is read from the dialog's own
        // window, and the second tap, made there, does the sign-out.
        pump { ShadowDialog.getLatestDialog() != null && "Đăng xuất?" in ui.texts(ShadowDialog.getLatestDialog().window!!.decorView) }
        ui.click("Đăng xuất", ShadowDialog.getLatestDialog().window!!.decorView)
        pump { screen.isFinishing }
        // Signing out from the lock screen ends the session, turns the lock off and clears the
        // stored token.
        assertEquals(SessionManager.State.SignedOut, session.state.value)
        assertFalse(lock.isOn)
        assertNull(GlobalContext.get().get<TokenStore>().read())
    }

    /** The lock screen on a phone whose biometrics can't be used: it offers the password. */
    private fun passwordScreen(): Activity {
        // Biometrics are turned off before foreground(), so the lock screen opens already finding
        // them unusable.
        biometrics.setCanAuthenticate(false)
        val screen = foreground()!!.get()
        pump { "Vân tay không dùng được. Vui lòng nhập mật khẩu." in ui.texts(screen) }
        return screen
    }

    /**
     * Flattens the Compose semantics trees under a view. For a Compose root it walks level by
     * level, each step taking every child of the previous level until a level comes out empty.
     * Other view groups recurse into their children.
     */
    private fun nodes(v: View): List<SemanticsNode> = when (v) {
        is ViewRootForTest -> v.semanticsOwner.unmergedRootSemanticsNode.let { r -> generateSequence(listOf(r)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList() }
        is ViewGroup -> (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Types by calling the SetText action of the first node that has one. It then advances the
     * main looper 100 ms so the queued work runs before the next read.
     */
    private fun type(a: Activity, text: String) {
        nodes(a.window.decorView).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
