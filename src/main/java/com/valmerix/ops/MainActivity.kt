package com.valmerix.ops

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.SystemBarStyle
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valmerix.ops.core.session.AccountSync
import com.valmerix.ops.core.ui.AppTheme
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.launcher.LauncherPlaceholder
import com.valmerix.ops.features.launcher.MainLauncher
import com.valmerix.ops.features.notifications.application.LegacyPush
import com.valmerix.ops.features.notifications.application.PushRouter
import com.valmerix.ops.features.notifications.data.PushRegistration
import com.valmerix.ops.features.office.application.DeviceCheck
import com.valmerix.ops.navigation.AppNavHost
import com.valmerix.ops.navigation.NavCommands
import com.obrerio.android.BootTrace
import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.runtime.MiniAppStartResult
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.android.ext.android.inject

/**
 * Hosts the launcher placeholder, the mini-app launcher and the Compose screens.
 */
class MainActivity : ComponentActivity() {

    private val session: SessionManager by inject()
    private val launcher: MainLauncher by inject()
    private val accountSync: AccountSync by inject()
    private val pushRouter: PushRouter by inject()
    private val commands: NavCommands by inject()
    private val registration: PushRegistration by inject()
    private val deviceCheck: DeviceCheck by inject()

    private var composeShown = false
    /**
     * Set on the first signed-in user so the prompt is shown at most once per activity instance.
     */
    private var askedForNotifications = false

    /**
     * Keeps a single live instance: a second one hands its intent to the live
     * one, brings that one's task to the front and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        BootTrace.mark("MainActivity.onCreate")
        val splash = installSplashScreen()
        // Draw edge to edge with a transparent navigation bar.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        val running = live?.get()
        // A second instance only forwards its intent to a live one that is neither finishing nor
        // destroyed; otherwise it becomes the live instance itself.
        if (running != null && running != this && !running.isFinishing && !running.isDestroyed) {
            running.receive(intent)
            // Bring the live instance's task to the front, then finish this one.
            if (running.taskId != taskId) {
                // A failure to move the task is ignored, so this duplicate still finishes.
                runCatching {
                    getSystemService(ActivityManager::class.java)
                        ?.moveTaskToFront(running.taskId, 0)
                }
            }
            finish()
            return
        }
        live = WeakReference(this)

        // Keep the system splash up until the session is known.
        splash.setKeepOnScreenCondition { session.state.value is SessionManager.State.Restoring }

        // The launch intent, held until the session is known.
        pendingIntent = intent

        val placeholder = LauncherPlaceholder.create(this)
        setContentView(placeholder)
        placeholder.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            /**
             * Handles the first drawing frame of the placeholder view.
             *
             * @return Always `true` to let the current frame continue rendering.
             */
            override fun onPreDraw(): Boolean {
                // Removed at once so this runs for the first frame only.
                placeholder.viewTreeObserver.removeOnPreDrawListener(this)
                BootTrace.mark("launcher placeholder first draw")
                // After the first frame, not in the middle of the draw.
                placeholder.post { followSession() }
                return true
            }
        })

        lifecycleScope.launch {
            commands.messages.collect { message ->
                android.widget.Toast.makeText(
                    this@MainActivity,
                    message,
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
        }
        lifecycleScope.launch {
            commands.routes.collect { route ->
                if (!composeShown) showComposeScreens(route)
                // The screen shows here: bring this activity to the front, over any mini-app's screens.
                screenInFront = true
                // The open mini-apps go to the background behind it, from where the entry comes back when the screen is left.
                DwsAndroid.instance.moveHostToFront()
                startActivity(Intent(this@MainActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        lifecycleScope.launch {
            launcher.state.collect { state ->
                if (state is MainLauncher.State.Failed && !composeShown) showComposeScreens(null)
            }
        }
    }

    /** Starts the app after the first native frame and follows later sessions. */
    private fun followSession() {
        lifecycleScope.launch {
            session.state
                .filter { it !is SessionManager.State.Restoring }
                .map { (it as? SessionManager.State.SignedIn)?.user }
                .distinctUntilChanged { old, new -> old?.id == new?.id }
                .collect { user ->
                    commands.attached = user != null
                    if (user != null) {
                        pushRouter.flushPending()
                        askForNotifications()
                    }
                    accountSync.onUser(user)
                    deviceCheck.run()

                    val entry = entryApp()

                    val pending = pendingIntent
                    // Without a signed-in user or a mini-app to open, open the entry
                    // first and hand the held intent over once the entry is running.
                    // A link with data waits for a signed-in user.
                    if (pending == null || user == null || !opensAMiniApp(pending)) {
                        homeOnBack = false
                        BootTrace.mark("session known (signedIn=${user != null}): opening $entry")
                        launcher.restart(entry)
                        BootTrace.mark("launcher.restart done")
                        // A held intent with data and no signed-in user stays in pendingIntent and
                        // is handled on a later sign-in; one without data, such as push extras, is
                        // handled after the entry starts.
                        if (pending != null && (user != null || pending.data == null)) {
                            pendingIntent = null
                            // The intent is handed over only once the entry app is running, or
                            // after the ten-second timeout.
                            awaitHandover()
                            handleIntent(pending)
                        }
                        return@collect
                    }

                    // Open the link first and the entry once it is closed.
                    pendingIntent = null
                    BootTrace.mark("session known (signedIn=${user != null}): opening the link first, $entry on back")
                    launcher.closeAll()
                    homeOnBack = true
                    // If the link does not open, the entry is opened at once instead of waiting
                    // for the user to come back.
                    handleIntent(pending) { opened ->
                        if (!opened) openEntryOnBack()
                    }
                }
        }
    }

    /** Cleans up the state owned by the live activity. */
    override fun onDestroy() {
        // Only the live instance clears the shared state; a duplicate finishing from onCreate
        // leaves the live one attached.
        if (live?.get() == this) {
            live = null
            commands.attached = false
        }
        super.onDestroy()
    }

    /**
     * A deep link waiting for the session and the container to come up.
     */
    private var pendingIntent: Intent? = null

    /**
     * Switches the window to the Compose screens, once, starting at
     * [initialRoute].
     */
    private fun showComposeScreens(initialRoute: String?) {
        // Runs once per instance; later routes and launcher failures are ignored.
        if (isFinishing || isDestroyed || composeShown) return
        composeShown = true
        val tokens = (application as App).designTokens
        setContent {
            AppTheme(tokens) {
                val sessionState by session.state.collectAsStateWithLifecycle()
                val launcherState by launcher.state.collectAsStateWithLifecycle()

                AppNavHost(
                    launcherState,
                    sessionState is SessionManager.State.SignedIn,
                    {
                        lifecycleScope.launch { launcher.resume(entryApp()) }
                    },
                    initialRoute,
                    onScreenLeft = {
                        // Back on the launcher route: an opened entry comes back over it, and resumes toggle again.
                        screenInFront = false
                        if (launcher.state.value is MainLauncher.State.Opened) lifecycleScope.launch { launcher.resume(entryApp()) }
                    },
                )
            }
        }
    }

    /**
     * The launcher's entry is the app home when there is a user, and the login
     * gate when there is none.
     */
    private fun entryApp(): String {
        val loggedIn = session.state.value is SessionManager.State.SignedIn
        return if (loggedIn) "dws.office.home" else "dws.office.login"
    }

    /**
     * Asks once for the notification permission where it is needed, then
     * syncs the push registration, for each signed-in user.
     */
    private fun askForNotifications() {
        if (askedForNotifications) return registration.sync()
        askedForNotifications = true

        // The runtime permission exists from Android 13; earlier versions sync without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                // The sync then happens in the permission result callback.
                return
            }
        }
        registration.sync()
    }

    /**
     * Registered as a property so it happens before the activity is started, as
     * registerForActivityResult requires.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Sync whatever the answer was.
        registration.sync()
    }

    /**
     * Set while a link is opened first; the entry app is then opened when the
     * user comes back.
     */
    private var homeOnBack = false

    private fun opensAMiniApp(intent: Intent): Boolean {
        val extras = intent.extras
        // && binds tighter than ||: any data opens a mini-app, as does an extras bundle with
        // either key.
        return intent.data != null ||
            extras != null && (extras.containsKey("dws_action") || extras.containsKey("type"))
    }

    private fun openEntryOnBack() {
        if (!homeOnBack) return
        homeOnBack = false
        lifecycleScope.launch { launcher.restart(entryApp()) }
    }

    override fun onResume() {
        super.onResume()
        // A pending return to the entry takes priority over the send-to-back toggle.
        if (homeOnBack) {
            openEntryOnBack()
            return
        }
        // A screen that a route brought to the front stays there.
        if (screenInFront) return
        // Alternates: a resume with an opened mini-app sends the task back and sets the flag; the
        // next resume clears it and resumes the entry.
        if (sentToBack) {
            sentToBack = false
            lifecycleScope.launch { launcher.resume(entryApp()) }
        } else if (launcher.state.value is MainLauncher.State.Opened) {
            sentToBack = true
            moveTaskToBack(true)
        }
    }

    private var sentToBack = false

    /** Set while a screen that a route showed is in front, until the user leaves it. */
    private var screenInFront = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the latest intent.
        setIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent) {
        // A plain launcher intent carries nothing to open.
        if (intent.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        ) return

        // While the session is still restoring, hold the intent until it is known.
        if (session.state.value is SessionManager.State.Restoring) {
            // Replaces any intent held earlier; only the latest is kept.
            pendingIntent = intent
            return
        }
        handleIntent(intent)
    }

    /**
     * Waits, for up to ten seconds, until the launcher's entry app is among the
     * running apps of the DWS host.
     */
    private suspend fun awaitHandover() {
        // Polls every 50 ms, so at most about 200 checks; on timeout it returns without error and
        // the caller carries on.
        withTimeoutOrNull(10_000) {
            while (DwsAndroid.instance.getRunningAppList().none { it.appId == launcher.entry }) {
                delay(50)
            }
        }
    }

    private fun handleIntent(intent: Intent, done: (Boolean) -> Unit = {}) {
        val extras = intent.extras
        if (extras != null &&
            (extras.containsKey("dws_action") || extras.containsKey("type"))
        ) {
            // Values that are not strings map to null.
            val values = extras.keySet().associateWith { extras.getString(it) }
            val action = LegacyPush.actionOf(values)
            // Removed whether or not an action was found, so the deep-link handling below and
            // later reads of this intent no longer treat it as a push.
            intent.removeExtra("dws_action")
            intent.removeExtra("type")
            if (action != null) {
                pushRouter.handle(action)
                done(true)
                return
            }
        }
        lifecycleScope.launch {
            var reported = false
            val handled = DwsAndroid.instance.deepLinks.handle(
                intent,
                { url, result ->
                    reported = true
                    done(result.isOk)
                    // A failure with code 1009 gets no toast.
                    if (!result.isOk && result.code != MiniAppStartResult.CANCELLED) {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "Không mở được liên kết (${result.code}): ${result.message ?: url}",
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                    }
                },
            )
            // When the handler reports through the callback, done is called there; when it neither
            // reports nor handles, it is called here with false.
            if (!reported && !handled) done(false)
        }
    }

    private companion object {
        /** The live activity. Set in onCreate, cleared in onDestroy. */
        private var live: WeakReference<MainActivity>? = null
    }
}
