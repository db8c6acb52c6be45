/*
 * Builds the single host-side SDK object and wires storage, HTTP repositories, identity and
 * permission use cases, the WebView page factory and the mini-app launcher into one object graph
 * during construction. Hosts call init once, then swap adapters and handlers through setters; most
 * collaborators read those fields through lambdas, so a replacement takes effect on its next use
 * without rebuilding anything. A launch hops to the Main dispatcher, refreshes a stale catalog,
 * primes a per-app grant cache, and hands off to the launcher, whose Lifecycle callbacks clear
 * that cache and notify the host. Theme, locale, account and keep-alive values live in plain
 * mutable fields, and theme and lifecycle changes are broadcast to every running mini-app.
 * Property initializers and the init block run in textual order, so later fields may capture
 * earlier ones but only reach later ones from inside lambdas.
 */
package com.obrerio.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.application.distribution.BundleResolver
import com.obrerio.android.application.distribution.SyncedCatalog
import com.obrerio.android.application.host.DwsPlatformEventHandler
import com.obrerio.android.application.host.HostServices
import com.obrerio.android.application.host.HostSettings
import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.application.identity.IdentityUseCases
import com.obrerio.android.application.permission.PermissionUseCases
import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.application.port.DelegatingConsent
import com.obrerio.android.application.port.DelegatingPageUi
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.KeyValueStore
import com.obrerio.android.application.port.LaunchScreenPort
import com.obrerio.android.application.port.OsPermissionPort
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.push.DwsPush
import com.obrerio.android.application.runtime.LaunchListener
import com.obrerio.android.application.runtime.MiniAppLauncher
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.device.AndroidDeviceDrivers
import com.obrerio.android.device.DeviceDrivers
import com.obrerio.android.device.deviceExtensions
import com.obrerio.android.device.ScanResult
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.catalog.MiniAppListing
import com.obrerio.android.domain.host.DesignTokens
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.runtime.LaunchLink
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.infrastructure.api.HttpCatalogRepository
import com.obrerio.android.infrastructure.api.HttpDistributionRepository
import com.obrerio.android.infrastructure.api.HttpIdentityRepository
import com.obrerio.android.infrastructure.api.HttpPushRepository
import com.obrerio.android.infrastructure.api.HttpTelemetryRepository
import com.obrerio.android.infrastructure.config.DwsConfig
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.storage.AssetPresetSource
import com.obrerio.android.infrastructure.storage.DwsPaths
import com.obrerio.android.infrastructure.storage.FileAppStores
import com.obrerio.android.infrastructure.storage.FileBundleStore
import com.obrerio.android.infrastructure.storage.FileKeyValueStore
import com.obrerio.android.infrastructure.storage.FileRecentStore
import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.launch.AndroidLaunchScreen
import com.obrerio.android.presentation.link.DwsDeepLinks
import com.obrerio.android.presentation.page.DwsExtension
import com.obrerio.android.presentation.page.WebViewPageFactory
import com.obrerio.android.presentation.permission.AndroidOsPermissions
import com.obrerio.android.presentation.push.DwsNotificationChannel
import com.obrerio.android.presentation.screen.AndroidNavigator
import com.obrerio.android.presentation.screen.MoreMenu
import com.obrerio.android.presentation.ui.AndroidConsent
import com.obrerio.android.presentation.ui.AndroidPageUi
import com.obrerio.android.presentation.ui.Texts
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DWS Android host SDK — singleton. Public methods are suspending or non-blocking;
 * UI-touching paths hop to the Main dispatcher internally.
 */
class DwsAndroid private constructor(private val app: Application, val config: DwsConfig) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings,
     * and Main.immediate runs a launch at once when the caller is already on the main thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // sdk-state
    private var account: AccountInfo? = null
    /**
     * "dark" and "light" force a mode; any other value makes isDark follow the system night-mode
     * setting.
     */
    private var themeMode: String = "system"
    private var designTokens: DesignTokens? = null
    /**
     * Language and region start from the JVM default locale at construction time; an empty country
     * becomes null, so languageTag then omits the region suffix.
     */
    private var language: String = Locale.getDefault().language
    private var region: String? = Locale.getDefault().country.ifEmpty { null }
    /**
     * Services and the more menu read this through lambdas, so a handler registered later replaces
     * the default for them too.
     */
    internal var platform: DwsPlatformEventHandler = DwsPlatformEventHandler()
    /**
     * Keyed by API name; registering a name that already exists replaces the earlier handler.
     */
    private val customApis = HashMap<String, suspend (MiniApiCall) -> Any?>()
    private val extensions = ArrayList<DwsExtension>()
    /**
     * Clamped to at least one, so a configured 0 or -2 becomes 1; the launcher reads it through a
     * lambda on each use.
     */
    private var keepAlive: Int = config.settings.keepAliveCount.coerceAtLeast(1)

    // infrastructure
    private val tracker = ActivityTracker()
    /**
     * Every SDK-owned file lives under filesDir/dws.
     */
    private val paths = DwsPaths(File(app.filesDir, "dws"))
    private val deviceId = DwsPaths.loadOrCreateId(paths.deviceIdFile())
    private val api = DwsApiClient(config.packageConfig)
    private val catalog = HttpCatalogRepository(api)
    private val distribution = HttpDistributionRepository(api)
    internal val bundles = FileBundleStore(paths)
    private val appStores = FileAppStores(paths)
    internal val recent = FileRecentStore(paths.recentFile())
    /**
     * Cache of key-value stores keyed by "accountKey/appId"; filled only through storageFor.
     */
    private val stores = HashMap<String, KeyValueStore>()

    // adapters
    private var pageUi: PageUiPort = AndroidPageUi(tracker, DwsAndroidPageUiLanguageTag(this))
    private var consent: ConsentPort = AndroidConsent(tracker, { config.settings.appName }, DwsAndroidConsentLanguageTag(this))
    private var os: OsPermissionPort = AndroidOsPermissions(app, tracker)
    /**
     * Nullable: setLaunchScreen(null) is accepted, and the launcher reads the current value
     * through a lambda.
     */
    private var launchScreen: LaunchScreenPort? = AndroidLaunchScreen(app, tracker)
    /**
     * The app name and texts are passed as lambdas, so driver labels follow the locale current at
     * call time rather than at construction.
     */
    private var drivers: DeviceDrivers = AndroidDeviceDrivers(app, tracker, { config.settings.appName }, { texts() })
    internal val navigator = AndroidNavigator(app, tracker)

    // use cases
    private val identity = IdentityUseCases(HttpIdentityRepository(api), appStores.sessions, DelegatingConsent { consent })
    /**
     * launcher is used only inside a lambda here because it is declared further down and has no
     * value yet while this initializer runs; a mini-app that is not running yields an empty
     * reasons map.
     */
    private val permissions =
        PermissionUseCases(
            appStores, DelegatingConsent { consent }, { os },
            { appId -> launcher.runtimeOf(appId)?.bundle?.manifest?.permissionReasons ?: emptyMap() },
        )

    private val synced = SyncedCatalog()
    /**
     * Presets come from app assets, update checks wait at most updateCheckWaitMs, and the synced
     * catalog object is shared with grantFetch and the foreground staleness check.
     */
    private val resolver =
        BundleResolver(
            distribution, bundles,
            hostBuild = config.settings.hostBuild,
            hostVersion = config.settings.appVersion,
            deviceId = deviceId, scope = scope,
            presets =
                AssetPresetSource(
                    dir = config.settings.assetPathOfPresets,
                    open = { name ->
                        try {
                            // Reads the whole asset into memory; use closes the stream even when
                            // reading fails.
                            app.assets.open(name).use {
                                it.readBytes()
                            }
                        } catch (e: Throwable) {
                            // Any failure, including a missing asset, is reported to the resolver
                            // as null instead of being thrown.
                            null
                        }
                    },
                ),
            checkWaitMs = config.settings.updateCheckWaitMs,
            synced = synced,
        )
    /**
     * Values that can change later (platform, account, theme, language, runtimes) are passed as
     * lambdas or as helper objects holding this, so HostServices sees current state.
     */
    private val services =
        HostServices(
            HostSettings(
                config.settings.appName,
                config.settings.appVersion,
                config.settings.hostBuild,
                config.settings.debug,
            ),
            deviceId,
            identity, permissions,
            { platform }, customApis,
            DwsAndroidServicesStorage(this),
            DwsAndroidServicesGrants(this),
            { account },
            { themeMode },
            DwsAndroidServicesLanguageTag(this),
            DwsAndroidServicesStart(this),
            DwsAndroidServicesStop(this),
            { appId -> launcher.runtimeOf(appId) },
            { appId -> catalog.children(appId) },
        )
    /**
     * extensions.toList() takes a fresh snapshot on every call, so extensions registered after
     * construction are included for pages created later.
     */
    private val pages =
        WebViewPageFactory(
            app, services, paths, DelegatingPageUi { pageUi },
            { extensions.toList() }, scope,
            DwsAndroidPagesThemeWire(this),
        )

    // launcher
    internal val launcher: MiniAppLauncher =
        MiniAppLauncher(
            resolver = resolver, pages = pages, navigator = navigator,
            telemetry = HttpTelemetryRepository(api), platform = "android",
            hostVersion = config.settings.appVersion, deviceId = deviceId,
            accountKey = { DwsPaths.accountKey(account?.uid) },
            keepAlive = { keepAlive }, listener = Lifecycle(), background = scope,
            launchScreen = { launchScreen },
        )
    /**
     * The menu reads the page UI and platform handler lazily, for the same reason as the services
     * above.
     */
    private val moreMenu = MoreMenu({ pageUi }, { platform }, permissions, DwsAndroidMoreMenuLanguageTag(this))

    // Features
    val push = DwsPush(HttpPushRepository(api), { account }, DwsAndroidPushStart(this), config.settings.appVersion)
    /**
     * Deep links reuse the same link parser and launch path as the public link methods.
     */
    val deepLinks = DwsDeepLinks(::isLaunchLink, ::startMiniAppWithLink)

    // theme tracking
    private var lastDark = isDark()

    /**
     * Holds the process-wide instance; Volatile makes a value written by init on one thread
     * visible to readers on others.
     */
    companion object {
        @Volatile private var current: DwsAndroid? = null

        val instance: DwsAndroid
            get() = current ?: throw IllegalStateException("DwsAndroid.init(application) has not been called.")

        val isInitialized: Boolean get() = current != null

        /**
         * Initializes the SDK. Without `config`, the configuration is loaded from the app's assets.
         * Idempotent.
         */
        @JvmStatic
        @JvmOverloads
        fun init(application: Application, config: DwsConfig? = null): DwsAndroid {
            // A second call returns the existing instance and ignores its config argument.
            current?.let { return it }

            // Preload Chromium on a background thread.
            Thread({
                // Creating the default user agent forces WebView to load; runCatching drops any
                // failure because this only warms the engine and init never waits for it.
                runCatching { WebSettings.getDefaultUserAgent(application) }
                BootTrace.mark("Chromium preloaded (background)")
            }, "dws-webview-preload").start()

            // Without an explicit config the settings are read from assets; a failure to open the
            // asset propagates out of init.
            val cfg = config ?: DwsConfig.load(readAsset = { name -> application.assets.open(name).use { it.bufferedReader().readText() } })
            val dws = DwsAndroid(application, cfg)
            // Assigned only after the constructor finishes, so instance still throws while
            // construction is in progress.
            current = dws
            return dws
        }
    }

    init {
        // The tracker must observe activities before any mini-app UI is shown.
        app.registerActivityLifecycleCallbacks(tracker)
        scope.launch { bundles.removeOldBuilds() }
        // Installation results may arrive off the main thread, so the update handler is relaunched
        // on Main.
        resolver.onInstalled = { installed -> scope.launch(Dispatchers.Main) { DwsAndroidBundleUpdate(this@DwsAndroid, installed)() } }
        tracker.setOnAppVisible { visible ->
            broadcastAll("lifecycle", mapOf("state" to if (visible) "foreground" else "background"))
            // A foreground return resyncs only when the synced catalog reports itself stale; the
            // first sync runs unconditionally just below.
            if (visible && synced.isStale()) syncMiniApps()
            if (visible) scope.launch(Dispatchers.Main) { DwsAndroidIdleCloser(this@DwsAndroid)() }
        }
        // Sync mini-app metadata from the very first run.
        syncMiniApps()
        // Configuration changes also cover locale or screen changes; a theme broadcast is sent
        // only when the computed dark flag actually flips.
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                val dark = isDark()
                if (dark != lastDark) {
                    lastDark = dark
                    broadcastTheme()
                }
            }

            override fun onLowMemory() {}
        })
        // Built-in device extensions go in first, ahead of any registered later through
        // registerExtension; the label lambda re-reads texts so menu labels follow the current
        // locale.
        extensions.addAll(
            deviceExtensions({ drivers }, {
                listOf(texts().takePhotoLabel, texts().chooseFromAlbumLabel, texts().chooseFileLabel)
            }),
        )
        // The channel name uses the locale at construction time.
        DwsNotificationChannel.ensure(app, texts().notificationChannelName)
    }

    // ── Registration ────────────────────────────────────────────────────────────

    fun registerMiniAppApi(apiName: String, handler: suspend (MiniApiCall) -> Any?) {
        customApis[apiName] = handler
    }

    fun registerPlatformEventHandler(handler: DwsPlatformEventHandler) {
        platform = handler
    }

    fun setConsentHandler(handler: ConsentPort) {
        consent = handler
    }

    fun setPageUi(ui: PageUiPort) {
        pageUi = ui
    }

    fun registerExtension(extension: DwsExtension) {
        extensions.add(extension)
    }

    fun setDeviceDrivers(deviceDrivers: DeviceDrivers) {
        drivers = deviceDrivers
    }

    fun setLaunchScreen(screen: LaunchScreenPort?) {
        launchScreen = screen
    }

    fun setOsPermissionHandler(handler: OsPermissionPort) {
        os = handler
    }

    fun setAccount(info: AccountInfo?) {
        // Compares uids only: updating the same user's info does not stop apps, while login,
        // logout or switching user does.
        val changed = account?.uid != info?.uid
        account = info
        // Changing the account (including logout) stops the running mini-apps.
        if (changed) scope.launch { stopAllMiniApp() }
    }

    fun setAccessTokenProvider(provider: (suspend () -> String?)?) {
        // Passing null removes the token provider from the API client.
        api.hostToken = provider
    }

    fun setTheme(mode: String) {
        themeMode = mode
        // lastDark is refreshed first so the next configuration change compares against the new
        // mode; the theme is broadcast even if the mode did not change.
        lastDark = isDark()
        broadcastTheme()
    }

    fun setDesignTokens(tokens: DesignTokens) {
        designTokens = tokens
        broadcastTheme()
    }

    /**
     * The system branch masks uiMode down to its night bits and compares them with
     * UI_MODE_NIGHT_YES.
     */
    fun isDark(): Boolean =
        when (themeMode) {
            "dark" -> true
            "light" -> false
            else -> app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * Nothing is broadcast here; the new tag is picked up wherever languageTag or texts are next
     * called.
     */
    fun setLocale(language: String, region: String? = null) {
        this.language = language
        this.region = region
    }

    fun setMiniAppKeepAliveCount(count: Int) {
        // Same clamp as construction: 0 or -3 becomes 1.
        keepAlive = count.coerceAtLeast(1)
    }

    // ── Launch ──────────────────────────────────────────────────────────────────

    suspend fun startMiniAppWithId(appId: String, options: MiniStartOptions = MiniStartOptions()): MiniAppStartResult =
        withContext(Dispatchers.Main) {
            // The resync is fire-and-forget, so this launch does not wait for it.
            if (synced.isStale()) syncMiniApps()
            // Only a cold launch drops the cached grant deferred and starts a new fetch without
            // awaiting it; a running app keeps the grants it already has.
            if (launcher.runtimeOf(appId) == null) {
                grantFetches.remove(appId)
                grantFetch(appId) // prefetch the grants before launching
            }
            launcher.start(appId, options)
        }

    suspend fun startMiniApp(listing: MiniAppListing, path: String? = null, params: String? = null): MiniAppStartResult =
        startMiniAppWithId(
            listing.id,
            MiniStartOptions(
                entryPath = path, params = params, title = listing.name,
                iconUrl = listing.iconUrl,
            ),
        )

    suspend fun startMiniAppWithLink(link: String): MiniAppStartResult {
        // A link the parser rejects fails with NOT_FOUND and never reaches the launcher.
        val (appId, options) = parseLink(link) ?: return MiniAppStartResult.fail(MiniAppStartResult.NOT_FOUND, "Not a mini-app link.")
        return startMiniAppWithId(appId, options)
    }

    fun isLaunchLink(link: String): Boolean = parseLink(link) != null

    suspend fun scan(): ScanResult? =
        withContext(Dispatchers.Main) {
            // NOT_DETERMINED triggers the OS prompt; any other status besides GRANTED counts as
            // denied, and a denial returns null before the scanner opens.
            val granted =
                when (os.status("camera")) {
                    OsPermissionStatus.GRANTED -> true
                    OsPermissionStatus.NOT_DETERMINED -> os.request("camera")
                    else -> false
                }
            if (!granted) return@withContext null
            drivers.scan()
        }

    suspend fun startMiniAppByScan(): MiniAppStartResult =
        scan()?.let { startMiniAppWithLink(it.result) } ?: MiniAppStartResult.fail(MiniAppStartResult.CANCELLED, "Nothing scanned.")

    suspend fun stopMiniApp(appId: String): Unit =
        withContext(Dispatchers.Main) {
            launcher.stop(appId)
        }

    suspend fun stopAllMiniApp(): Unit =
        withContext(Dispatchers.Main) {
            launcher.stopAll()
        }

    suspend fun moveMiniAppToFront(appId: String): Unit =
        withContext(Dispatchers.Main) {
            launcher.moveToFront(appId)
        }

    suspend fun moveHostToFront(): Unit =
        withContext(Dispatchers.Main) {
            // Bringing the host forward is done by sending every mini-app to the background.
            launcher.sendAllToBackground()
        }

    fun getRunningAppList(): List<AppInfo> = launcher.apps.map { it.app }

    /**
     * Returns page URLs of the app's stack, or an empty list when the app is not running.
     */
    fun getPageStack(appId: String): List<String> =
        launcher.runtimeOf(appId)?.stack?.pages?.map { it.url.toString() } ?: emptyList()

    internal fun runtimeOf(appId: String) = launcher.runtimeOf(appId)

    internal suspend fun rootLeft(runtime: MiniAppRuntime): Unit =
        withContext(Dispatchers.Main) {
            launcher.rootLeft(runtime)
        }

    /** Delivers a push message to the running mini-apps, or only to the one named by `dws_app_id`. */
    fun deliverPushMessage(data: Map<String, String>, title: String? = null, body: String? = null) {
        // title and body stay null in the message map when not given.
        val msg = mapOf("title" to title, "body" to body, "data" to data)
        val target = data["dws_app_id"]
        // Posting to the main looper lets this be called from any thread; the call returns before
        // delivery happens.
        Handler(Looper.getMainLooper()).post {
            launcher.apps.forEach { runtime ->
                if (target == null || runtime.app.appId == target) {
                    runtime.broadcastAll("push", msg)
                }
            }
        }
    }

    internal suspend fun showMore(runtime: MiniAppRuntime) {
        moreMenu.show(runtime)
    }

    // ── Mini-apps resolution ────────────────────────────────────────────────────

    suspend fun getMiniAppList(category: String? = null, pinnedOnly: Boolean = false): List<MiniAppListing> =
        catalog.miniApps(category, pinnedOnly)

    suspend fun getRecentList(): List<AppInfo> = recent.list()

    suspend fun preDownloadMiniApp(appIds: List<String>, download: Boolean = false) {
        resolver.preDownload(appIds, download)
    }

    /**
     * Syncs the mini-app catalog off the main thread. Called at init and on foreground
     * when the synced catalog is stale.
     */
    fun syncMiniApps(appIds: List<String>? = null) {
        // Runs on the IO dispatcher, and runCatching drops sync failures so a failed sync neither
        // crashes nor cancels the scope.
        scope.launch(Dispatchers.IO) { runCatching { resolver.sync(appIds) } }
    }

    fun warmUpPages() {
        // Warms up the page pool once the main looper is idle.
        Looper.getMainLooper().queue.addIdleHandler {
            runCatching { pages.warmUp() }
            // Returning false removes the idle handler after its first run.
            false // one-shot: run once, then let the idle handler expire
        }
    }

    suspend fun deleteMiniAppCache(appId: String) {
        bundles.delete(appId)
    }

    suspend fun clearMiniAppCache() {
        bundles.clearAll()
    }

    // ── Internal wiring ─────────────────────────────────────────────────────────

    private fun parseLink(link: String) = LaunchLink.parse(link, config.packageConfig.scheme, config.settings.linkHosts)

    internal fun languageTag(): String {
        val region = region
        // Joins with a hyphen, e.g. language "en" and region "GB" give "en-GB"; without a region
        // the result is just "en".
        return if (region != null) "$language-$region" else language
    }

    private fun texts(): Texts = Texts.of(languageTag())

    internal fun themeWire(): Map<String, Any>? {
        // Without design tokens there is nothing to send, so broadcastTheme stays silent.
        val tokens = designTokens ?: return null
        return tokens.toWire(isDark()).let { wire ->
            // Adds the status bar height to the theme vars.
            val vars = (wire["vars"] as? Map<String, Any>).orEmpty() +
                mapOf("--dws-status-bar-height" to "${statusBarHeightDp()}px")
            // The right-hand map wins, so this replaces the original vars entry.
            wire + mapOf("vars" to vars)
        }
    }

    private fun statusBarHeightDp(): Int {
        val resources = app.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val px = if (id > 0) resources.getDimensionPixelSize(id) else 0
        // Converts pixels to dp, e.g. 63 px at density 2.625 gives 24; a missing dimension
        // resource yields 0.
        return Math.round(px / resources.displayMetrics.density)
    }

    private fun broadcastTheme() {
        themeWire()?.let { broadcastAll("theme", it) }
    }

    private fun broadcastAll(topic: String, data: Any?) {
        launcher.apps.forEach { it.broadcastAll(topic, data) }
    }

    internal fun storageFor(accountKey: String, appId: String): KeyValueStore =
        stores.getOrPut("$accountKey/$appId") { FileKeyValueStore(paths.storeFile(accountKey, appId)) }

    /** In-flight grant fetches, one per mini-app. A failed fetch is evicted so the next attempt
     * retries the network. */
    private val grantFetches = ConcurrentHashMap<String, Deferred<List<String>>>()

    private fun grantFetch(appId: String): Deferred<List<String>> =
        grantFetches[appId] ?: run {
            // Prefer the grants from the synced catalog; otherwise fetch them.
            val syncedGrants = synced.grants(appId)
            val deferred: Deferred<List<String>> =
                if (syncedGrants != null) CompletableDeferred(syncedGrants) else scope.async(Dispatchers.IO) { distribution.grants(appId) }
            // If another caller inserted first, its deferred is returned and this one is
            // discarded, though an async fetch it started still runs.
            grantFetches.putIfAbsent(appId, deferred) ?: deferred
        }

    internal suspend fun grantsFor(bundle: InstalledBundle): List<String> =
        try {
            // Only DwsBackendException is caught; other exceptions propagate and leave the cached
            // deferred in place.
            grantFetch(bundle.manifest.appId).await()
        } catch (error: DwsBackendException) {
            // Evicts the failed deferred so the next call refetches; an unavailable backend falls
            // back to manifest permissions, any other backend error grants nothing.
            grantFetches.remove(bundle.manifest.appId)
            // Backend unavailable: fall back to the manifest's permissions.
            if (error.isUnavailable) bundle.manifest.permissions else emptyList()
        }

    // MARK: - launcher lifecycle

    inner class Lifecycle : LaunchListener {
        /**
         * The launcher calls these back; the host notifiers run as coroutines so the callbacks
         * return immediately.
         */
        override fun onStarted(runtime: MiniAppRuntime) {
            scope.launch { DwsAndroidStartedNotifier(runtime, this@DwsAndroid)() }
        }

        override fun onClosed(runtime: MiniAppRuntime) {
            // Clearing the cache makes the next launch of this app fetch grants afresh.
            grantFetches.remove(runtime.app.appId)
            scope.launch { DwsAndroidClosedNotifier(this@DwsAndroid, runtime)() }
        }

        override fun onVisibility(runtime: MiniAppRuntime, visible: Boolean) {
            // The mini-app receives its lifecycle event synchronously, before the host notifier
            // coroutine starts.
            runtime.broadcastAll("lifecycle", mapOf("state" to if (visible) "foreground" else "background"))
            scope.launch { DwsAndroidVisibilityNotifier(this@DwsAndroid, runtime, visible)() }
        }
    }
}
