package com.obrerio.android.application.runtime

import com.obrerio.android.BootTrace
import com.obrerio.android.application.distribution.BundleResolver
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.LaunchScreenPort
import com.obrerio.android.application.port.MiniPageViewFactory
import com.obrerio.android.application.port.NavigatorPort
import com.obrerio.android.application.port.TelemetryRepository
import com.obrerio.android.domain.distribution.PackageException
import com.obrerio.android.domain.runtime.LaunchInfo
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.domain.shared.DomainException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts and stops mini-apps and keeps track of the running ones, the newest last.
 */
class MiniAppLauncher(
    private val resolver: BundleResolver,
    private val pages: MiniPageViewFactory,
    private val navigator: NavigatorPort,
    private val telemetry: TelemetryRepository,
    private val platform: String,
    private val hostVersion: String,
    private val deviceId: String,
    private val accountKey: () -> String,
    /** How many apps may stay open; read each time the cap is enforced. */
    private val keepAlive: () -> Int,
    private val listener: LaunchListener,
    /** Scope for work that outlives a start, such as telemetry reports. */
    private val background: CoroutineScope,
    /** The start-up screen shown while the bundle downloads; `null` shows none. */
    private val launchScreen: () -> LaunchScreenPort? = { null },
    /** How long a start may wait before the start-up screen is shown. */
    private val launchScreenDelayMs: Long = 200,
) {

    /** Running apps, in the order they were opened or last moved to the front. */
    private val running = LinkedHashMap<String, MiniAppRuntime>()

    /** One start per app at a time, so a second tap waits for the first. */
    private val starting = HashMap<String, Mutex>()

    /** Every running app. */
    val apps: Collection<MiniAppRuntime> get() = running.values

    fun runtimeOf(appId: String): MiniAppRuntime? = running[appId]

    suspend fun start(appId: String, options: MiniStartOptions): MiniAppStartResult =
        starting.getOrPut(appId) { Mutex() }.withLock { startNow(appId, options) }

    private suspend fun startNow(appId: String, options: MiniStartOptions): MiniAppStartResult {
        closeIdle()
        val runtime = running[appId]
        val sameCode = runtime != null && !options.isForceUpdate && runtime.app.appVerType == options.verType
        if (sameCode && options.entryPath == null) {
            moveToFront(appId)
            return MiniAppStartResult(MiniAppStartResult.OK)
        }
        if (sameCode && options.pathOnTop) {
            moveToFront(appId)
            try {
                // Both assertions hold: sameCode implies a runtime, and the return above leaves
                // entryPath non-null whenever sameCode is true.
                runtime!!.openOnTop(options.entryPath!!)
            } catch (e: DomainException) {
                return MiniAppStartResult.fail(MiniAppStartResult.INTERNAL, e.message ?: e.code)
            }
            return MiniAppStartResult(MiniAppStartResult.OK)
        }
        // A running app with another version, a forced update, or an entry path not meant for the
        // top is closed and reopened from a fresh bundle.
        if (runtime != null) stop(appId)
        BootTrace.mark("[$appId] start: resolving bundle")
        val wait = resolve(appId, options)
        BootTrace.mark("[$appId] bundle resolved (${wait::class.simpleName})")
        try {
            return when (wait) {
                is Wait.Cancelled -> MiniAppStartResult.fail(MiniAppStartResult.CANCELLED, "The user left before it opened.")
                is Wait.Failed -> {
                    val error = wait.error
                    // Reported on the background scope so the result is not held up by telemetry.
                    background.launch {
                        telemetry.reportLaunch(appId, "", platform, hostVersion, deviceId, false, "${error.code}: ${error.message}")
                    }
                    MiniAppStartResult.fail(error.code, error.message ?: "")
                }
                is Wait.Ready -> open(appId, wait.bundle, options)
            }
        } finally {
            // Runs on every outcome, including an exception thrown from open, so a shown start-up
            // screen is always hidden.
            wait.screen?.hide()
        }
    }

    /** Creates and starts the runtime. An app that opens only from a parent app is refused
     *  unless that parent is running and lists it among its children. */
    private suspend fun open(
        appId: String,
        bundle: InstalledBundle,
        options: MiniStartOptions,
    ): MiniAppStartResult {
        if (bundle.manifest.onlyViaParent) {
            // Without an opener, or when the opener is not running, the start is refused.
            val parent = options.opener?.let { running[it] }
            if (parent == null || appId !in parent.bundle.manifest.children) {
                return MiniAppStartResult.fail(
                    MiniAppStartResult.NOT_FOUND,
                    "$appId opens only from the mini-app it belongs to.",
                )
            }
        }
        val runtime = MiniAppRuntime(
            bundle,
            options,
            accountKey(),
            pages,
            navigator,
            ::closed,
            listener::onVisibility,
        )
        // Registered before start(). A DomainException from start() takes it back out.
        this.running[appId] = runtime
        try {
            runtime.start()
        } catch (e: DomainException) {
            this.running.remove(appId)
            return MiniAppStartResult.fail(MiniAppStartResult.INTERNAL, e.message ?: e.code)
        }
        BootTrace.mark("[$appId] runtime started (first page created)")
        openerOf(runtime)?.covered()
        enforceKeepAlive()
        listener.onStarted(runtime)

        background.launch {
            telemetry.reportLaunch(appId, bundle.manifest.version, platform, hostVersion, deviceId)
        }
        return MiniAppStartResult(MiniAppStartResult.OK)
    }

    suspend fun stop(appId: String) {
        running[appId]?.close()
    }

    /**
     * Closes every detached app that has been away longer than [maxIdleMs].
     * Apps on screen are never touched.
     */
    suspend fun closeIdle(maxIdleMs: Long = IDLE_CLOSE_MS, now: Long = System.currentTimeMillis()) {
        // Iterates over a copy because stop() removes entries from the map during the loop.
        for (app in running.values.toList()) {
            val left = app.leftAt
            // An app that never left has no leftAt and stays open. With the default of 1,800,000
            // ms, an app away for exactly 30 minutes is kept, and one away a millisecond longer is
            // closed.
            if (left != null && app.isDetached && now - left > maxIdleMs) stop(app.app.appId)
        }
    }

    suspend fun stopAll() {
        for (appId in running.keys.toList()) stop(appId)
    }

    /**
     * Moves [appId] to the newest position; a detached app is brought back to the front
     * and the app that opened it is covered.
     */
    suspend fun moveToFront(appId: String) {
        // Removing and reinserting moves the entry to the end of the LinkedHashMap order, which is
        // the newest position.
        val runtime = running.remove(appId) ?: return
        running[appId] = runtime
        if (!runtime.isDetached) return
        runtime.bringToFront()
        openerOf(runtime)?.covered()
    }

    /** The root page of [runtime] was left; the app that opened it is uncovered. */
    suspend fun rootLeft(runtime: MiniAppRuntime) {
        runtime.rootLeft()
        openerOf(runtime)?.uncovered()
    }

    /**
     * The app [runtime] was opened from, if it is running and is not [runtime] itself.
     */
    private fun openerOf(runtime: MiniAppRuntime): MiniAppRuntime? =
        runtime.options.opener
            ?.let { running[it] }
            ?.takeIf { it !== runtime }

    suspend fun sendAllToBackground() {
        for (app in running.values.toList()) app.sendToBackground()
    }

    /**
     * Resolves the bundle for [appId]. When it takes longer than [launchScreenDelayMs], the
     * start-up screen is shown; closing it cancels the wait.
     */
    private suspend fun resolve(appId: String, options: MiniStartOptions): Wait = coroutineScope {
        val resolving = async {
            try {
                // PackageException is caught inside the async so that a failed download becomes a
                // result instead of cancelling the scope and the start-up screen logic.
                Result.success(
                    resolver.resolve(appId, options.verType, options.isForceUpdate, options.previewTicket),
                )
            } catch (e: PackageException) {
                Result.failure(e)
            }
        }
        // Let the fetch get going before the page is warmed up.
        yield()
        pages.warmUp()

        // Null means the timeout passed. A finished resolve is never null because it is always
        // wrapped in a Result. Timing out ends only this wait, not the resolving job.
        val quick = withTimeoutOrNull(launchScreenDelayMs) { resolving.await() }
        var screen: LaunchScreenPort.Handle? = null
        val result = quick ?: run {
            val dismissed = CompletableDeferred<Unit>()
            screen = launchScreen()?.show(
                LaunchInfo(appId, options.title, options.iconUrl),
            ) { dismissed.complete(Unit) }
            select<Result<InstalledBundle>?> {
                resolving.onAwait { it }
                dismissed.onAwait { null }
            }
        }
        // The user closed the start-up screen before the bundle arrived.
        if (result == null) {
            // coroutineScope waits for its children, so without this cancel the return would block
            // until the download finished.
            resolving.cancel()
            return@coroutineScope Wait.Cancelled(screen)
        }
        result.fold(
            onSuccess = { Wait.Ready(it, screen) },
            onFailure = { Wait.Failed(it as PackageException, screen) },
        )
    }

    /** Outcome of [resolve], with the start-up screen shown meanwhile, if any. */
    private sealed class Wait(val screen: LaunchScreenPort.Handle?) {
        class Ready(val bundle: InstalledBundle, screen: LaunchScreenPort.Handle?) : Wait(screen)
        class Failed(val error: PackageException, screen: LaunchScreenPort.Handle?) : Wait(screen)
        class Cancelled(screen: LaunchScreenPort.Handle?) : Wait(screen)
    }

    private fun closed(runtime: MiniAppRuntime) {
        // Removes the entry only while the map still holds this very runtime, so a newer runtime
        // started under the same id is not dropped when the old one reports closing.
        if (running[runtime.app.appId] === runtime) running.remove(runtime.app.appId)
        listener.onClosed(runtime)
        // closed is not a suspend function, so the opener is uncovered on the background scope.
        if (!runtime.isDetached) openerOf(runtime)?.let { opener -> background.launch { opener.uncovered() } }
    }

    /** Closes the oldest detached apps until no more apps are open than [keepAlive] allows. */
    private suspend fun enforceKeepAlive() {
        while (running.size > keepAlive()) {
            // Map order is oldest first, so the longest-unused detached app goes first. When no
            // app is detached the loop stops, and more apps than the cap may stay open.
            val app = running.values.firstOrNull { it.isDetached } ?: break
            stop(app.app.appId)
        }
    }

    companion object {
        /** How long an app may stay in the background before [closeIdle] closes it by default. */
        const val IDLE_CLOSE_MS = 1_800_000L
    }
}
