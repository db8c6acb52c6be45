package com.obrerio.android.application.runtime

import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.MiniPageView
import com.obrerio.android.application.port.MiniPageViewFactory
import com.obrerio.android.application.port.NavigatorPort
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.navigation.NavEffect
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.domain.navigation.PageStack
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.domain.shared.DomainException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One running mini-program: one [InstalledBundle], one [PageStack], and a live [MiniPageView] per
 * alive page.
 *
 * On mutation, the stack decides what to do and this class forwards each effect to [NavigatorPort]
 * and maintains the `pageId → MiniPageView` registry. All state changes are serialised on one mutex.
 */
class MiniAppRuntime(
    val bundle: InstalledBundle,
    val options: MiniStartOptions,
    val accountKey: String,
    private val pageFactory: MiniPageViewFactory,
    private val navigator: NavigatorPort,
    private val onClosed: ((MiniAppRuntime) -> Unit)? = null,
    /** Called when the runtime attaches (true) or detaches (false). */
    private val onVisibility: ((MiniAppRuntime, Boolean) -> Unit)? = null
) {
    /**
     * Derived once from the installed manifest; an accepted update does not change it.
     */
    val app: AppInfo = bundle.manifest.toAppInfo()
    val stack = PageStack(bundle.config)
    var isClosed: Boolean = false
        private set

    /** Live page views, keyed by page id. */
    private val views = HashMap<Int, MiniPageView>()

    /** Global data for this instance. */
    private val globalData = HashMap<String, Any?>()

    /** `true` while this instance has been sent to the background. */
    var isDetached: Boolean = false
        private set

    /** When this instance was last detached by [rootLeft]. */
    var leftAt: Long? = null
        private set

    /**
     * `true` while another instance is on top of this one. The top page's lifecycle is hidden until
     * [uncovered] is called.
     */
    var isCovered: Boolean = false
        private set

    /** Newest manifest offered through [offerUpdate] for a different build of this app. */
    var updateReady: LaunchManifest? = null
        private set

    // Offer an update for this running app.
    fun offerUpdate(manifest: LaunchManifest) {
        // Manifests for another app, or arriving after close, are dropped.
        if (isClosed || manifest.appId != app.appId) return
        if (manifest.buildNumber == bundle.manifest.buildNumber) return  // same build
        // Repeating the pending build does nothing, so each new build is broadcast once; a
        // different build replaces it.
        if (updateReady?.buildNumber == manifest.buildNumber) return     // already known
        updateReady = manifest
        // For example, installed build 41 offered build 42 stores it and broadcasts once; a second
        // offer of 42 is ignored.
        broadcastAll("updateReady", mapOf("version" to manifest.version, "buildNumber" to manifest.buildNumber))
    }

    /** The page view registered for [pageId]. */
    fun viewOf(pageId: Int): MiniPageView? = views[pageId]

    suspend fun start() {
        val path = options.entryPath
        if (!options.pathOnTop || path == null) {
            // With pathOnTop off, the entry path goes straight to launch; null launches the
            // default entry.
            run { stack.launch(path) }
            return
        }

        // Launch the default entry first, then open the requested path on top of it.
        run { stack.launch(null) }
        // This step takes the lock separately, so another call can run between the launch and this
        // one.
        openOnTop(path)
    }

    /**
     * Open [url] above the current stack. Falls back to [switchTab] when [url] is a tab page.
     */
    suspend fun openOnTop(url: String) {
        try {
            navigateTo(url)
        } catch (error: DomainException) {
            // Only the TAB_PAGE domain error falls back to switchTab; any other error reaches the
            // caller.
            if (error.code != "TAB_PAGE") throw error
            switchTab(url)
        }
    }

    // ---- page navigation (run → decide → present, serialised) ----
    suspend fun navigateTo(url: String): PageEntry {
        run { stack.navigateTo(url) }
        // The top is read after the lock is released and throws IllegalStateException if the stack
        // has no top page.
        return checkNotNull(stack.top)
    }

    /** Pop [delta] pages. */
    suspend fun navigateBack(delta: Int = 1) = run { stack.navigateBack(delta) }

    suspend fun redirectTo(url: String): PageEntry {
        run { stack.redirectTo(url) }
        return checkNotNull(stack.top)
    }

    /** Raise the named tab. */
    suspend fun switchTab(url: String) = run { stack.switchTab(url) }

    /**
     * Create views for the tab pages returned by [PageStack.prepareTabs] without changing the selected
     * page.
     */
    suspend fun preloadTabs() {
        // Takes the lock directly instead of going through run: views are created for the tabs,
        // but nothing is presented and no show or hide is broadcast.
        queue.withLock {
            if (isClosed) return
            for (page in stack.prepareTabs()) ensureView(page)
        }
    }

    /** Relaunch the stack at [url]. */
    suspend fun reLaunch(url: String): PageEntry {
        run { stack.reLaunch(url) }
        return checkNotNull(stack.top)
    }

    /** Close the whole instance. */
    suspend fun close() {
        // The early check only skips the call; run checks isClosed again under the lock.
        if (!isClosed) run { stack.close() }
    }

    // ---- user-gesture back ----
    /**
     * The user popped [pageId] with a back gesture. Record the logical pop and update the view
     * registry; the navigator is not called.
     */
    suspend fun userPopped(pageId: Int) = run(structural = false) { stack.userPopped(pageId) }

    // ---- background / foreground lifecycle ----
    /**
     * The root page left the tree: broadcast `page` state `hide` to the top page, record [leftAt] and
     * fire [onVisibility] with `false`. Idempotent.
     */
    suspend fun rootLeft() {
        queue.withLock {
            // Unlike sendToBackground, the navigator is not asked to detach; only state, leftAt
            // and the callback change.
            if (isDetached || isClosed) return
            isDetached = true
            // Wall-clock milliseconds, cleared again by bringToFront.
            leftAt = System.currentTimeMillis()
            stack.top?.let { views[it.pageId]?.broadcast("page", mapOf("state" to "hide")) }
            onVisibility?.invoke(this, false)
        }
    }

    /**
     * Another instance is now on top of this one: hide the top page's `page` lifecycle.
     */
    suspend fun covered() {
        queue.withLock {
            // Covering a detached instance is a no-op; while detached, the top page is already
            // hidden.
            if (isDetached || isClosed || isCovered) return
            isCovered = true
            stack.top?.let { views[it.pageId]?.broadcast("page", mapOf("state" to "hide")) }
        }
    }

    /** The instance above was popped and this one is back on top: reveal the top page's lifecycle. */
    suspend fun uncovered() {
        queue.withLock {
            if (isDetached || isClosed || !isCovered) return
            isCovered = false
            stack.top?.let { views[it.pageId]?.broadcast("page", mapOf("state" to "show")) }
        }
    }

    /**
     * Move this instance to the background: hide the top page, detach it through the navigator and
     * fire [onVisibility] with `false`. Idempotent.
     */
    suspend fun sendToBackground() {
        queue.withLock {
            if (isDetached || isClosed) return
            isDetached = true
            stack.top?.let { views[it.pageId]?.broadcast("page", mapOf("state" to "hide")) }
            navigator.detach(this)
            onVisibility?.invoke(this, false)
        }
    }

    /**
     * Bring a background instance to the foreground: reattach it and reveal its top page. Idempotent.
     */
    suspend fun bringToFront() {
        queue.withLock {
            if (!isDetached || isClosed) return
            isDetached = false
            leftAt = null
            // Reattaching puts this instance on top, so any earlier cover no longer applies.
            isCovered = false
            navigator.reattach(this)
            stack.top?.let { views[it.pageId]?.broadcast("page", mapOf("state" to "show")) }
            onVisibility?.invoke(this, true)
        }
    }

    /**
     * Broadcast an `appEvent` with [topic] and [data] to every live page in this instance.
     */
    fun emit(topic: String, data: Any?) {
        // Live pages without a registered view are skipped.
        for (page in stack.livePages) {
            views[page.pageId]?.broadcast("appEvent", mapOf("topic" to topic, "data" to data))
        }
    }

    /**
     * Global data is kept only in this instance and is not guarded by the mutex.
     */
    fun getGlobalData(key: String): Any? = globalData[key]

    fun setGlobalData(key: String, value: Any?) {
        globalData[key] = value
    }

    fun broadcastAll(topic: String, data: Any?) {
        for (page in stack.livePages) views[page.pageId]?.broadcast(topic, data)
    }

    // ---- the serialised core ----
    private val queue = Mutex()

    /**
     * run → decide → present. Under the lock, [decide] produces the effect list, which is applied in
     * order; when [structural] is true, structural effects are also presented through the navigator.
     * Unloaded views are disposed after all effects, and [onClosed] fires after the lock is released.
     */
    private suspend fun run(structural: Boolean = true, decide: () -> List<NavEffect>) {
        var closedNow = false
        queue.withLock {
            // Once closed, every later mutation is ignored and decide is never called.
            if (isClosed) return
            val unloaded = ArrayList<MiniPageView>()

            // Apply effects in decided order; a page's view is created before it is presented.
            for (effect in decide()) {
                when (effect) {
                    is NavEffect.PushPage -> { ensureView(effect.page); if (structural) navigator.present(this, effect) }
                    is NavEffect.PushTabShell -> { ensureView(effect.page); if (structural) navigator.present(this, effect) }
                    is NavEffect.SelectTab -> { ensureView(effect.page); if (structural) navigator.present(this, effect) }
                    is NavEffect.ReplacePage -> { ensureView(effect.page); if (structural) navigator.present(this, effect) }
                    is NavEffect.RemovePages -> if (structural) navigator.present(this, effect)
                    // Effects that follow CloseApp in the same list are still applied; only later
                    // calls to run are skipped.
                    NavEffect.CloseApp -> {
                        if (structural) navigator.present(this, effect)
                        isClosed = true; closedNow = true
                    }
                    is NavEffect.PageShown -> views[effect.page.pageId]?.broadcast("page", mapOf("state" to "show"))
                    is NavEffect.PageHidden -> views[effect.page.pageId]?.broadcast("page", mapOf("state" to "hide"))
                    is NavEffect.PageUnloaded ->
                        // Unregister the view and announce the unload; it is disposed after all effects.
                        views.remove(effect.page.pageId)?.let { v ->
                            v.broadcast("page", mapOf("state" to "unload"))
                            unloaded.add(v)
                        }
                }
            }
            // Disposal waits until every effect in the list has been applied, so no view is
            // disposed while the effect loop is still running.
            for (v in unloaded) v.dispose()
        }
        // Runs after the lock is released because the kotlinx Mutex is not reentrant, so the
        // callback may call back into this runtime without deadlocking.
        if (closedNow) onClosed?.invoke(this)
    }

    /** Create a [MiniPageView] for [page] if missing and record it. Idempotent by page id. */
    private suspend fun ensureView(page: PageEntry) {
        // A page id that already has a view keeps it, so the factory is called at most once per
        // live page.
        views.getOrPut(page.pageId) { pageFactory.create(this, page) }
    }
}
