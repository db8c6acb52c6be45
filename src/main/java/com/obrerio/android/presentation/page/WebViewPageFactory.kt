package com.obrerio.android.presentation.page

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.obrerio.android.BootTrace
import com.obrerio.android.application.host.HostServices
import com.obrerio.android.application.port.MiniPageView
import com.obrerio.android.application.port.MiniPageViewFactory
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.domain.shared.sha256Hex
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import com.obrerio.android.infrastructure.bridge.DwsHostInfo
import com.obrerio.android.infrastructure.bridge.api.ApiHandlers
import com.obrerio.android.infrastructure.bridge.api.PageContext
import com.obrerio.android.infrastructure.http.TrustPolicy
import com.obrerio.android.infrastructure.storage.DwsPaths

import java.io.File
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebViewPageFactory(
    private val appContext: Context,
    internal val services: HostServices,
    private val paths: DwsPaths,
    private val ui: PageUiPort,
    private val extensions: () -> List<DwsExtension>,
    private val scope: CoroutineScope,
    private val theme: () -> Map<String, Any?>,
) : MiniPageViewFactory {

    /**
     * A WebView created ahead of the first real page, so that part of the Chromium
     * start-up cost is paid off the critical path.
     */
    private var warmView: WebView? = null
    private var warm = false

    /** Main-thread handler for the delayed release of the warm view and for JS evaluation. */
    private val main = Handler(Looper.getMainLooper())

    // Shared across all mini-apps: http(s) images pages load may be served from here.
    private val imageCache = WebImageCache(appContext) { services.settings.debug }

    override fun warmUp() {
        if (warm) return
        // The flag is set before the attempt, so a failed creation is not retried and warmView
        // stays null.
        warm = true
        BootTrace.mark("WebView warm-up: begin")
        // A wrapper around the application context, so the view can outlive any activity.
        warmView = runCatching {
            WebView(MutableContextWrapper(appContext)).apply { loadUrl("about:blank") }
        }.getOrNull()
        BootTrace.mark("WebView warm-up: first WebView made")
    }

    private fun releaseWarmView() {
        val old = warmView ?: return
        // Cleared before the post, so a later create() finds nothing and schedules no second
        // destroy.
        warmView = null
        // Destroyed after a short delay rather than at once.
        main.postDelayed({ runCatching { old.destroy() } }, 2_000)
    }

    override suspend fun create(runtime: MiniAppRuntime, entry: PageEntry): MiniPageView {
        val bundle = runtime.bundle
        val manifest = runtime.bundle.manifest
        val windowConfig = runtime.bundle.config.windowFor(entry.route)
        val isEntryOrTab = entry.route == runtime.bundle.config.entryPagePath ||
            runtime.bundle.config.isTab(entry.route)

        // The window's own colour wins, then the theme's surface colour. Both may be null.
        val backgroundColor = windowConfig.backgroundColor ?: themeSurface()
        // With a custom nav bar and no background colour of its own, no text style is applied.
        val navState = run {
            val custom = windowConfig.customNavigation(isEntryOrTab)
            // The text style is dropped only when the nav bar is custom and the window sets no
            // background colour.
            val textStyle = if (custom && windowConfig.backgroundColor == null) null else windowConfig.textStyle
            NavBarState(
                title = windowConfig.title ?: runtime.app.name.orEmpty(),
                background = windowConfig.background,
                textStyle = textStyle,
                custom = custom,
                capsule = windowConfig.capsule,
            )
        }
        val chrome = PageChrome(navState, backgroundColor)

        // Its base context can be replaced later without recreating the WebView.
        val hostContext = MutableContextWrapper(appContext)
        BootTrace.mark("[${manifest.appId}] page ${entry.route}: WebView create")
        val webView = WebView(hostContext)
        configure(webView = webView, backgroundColor = backgroundColor)

        // Bridge.
        val hostInfo = DwsHostInfo(platform = "android", version = services.settings.appVersion, theme = theme())
        // Grants are resolved for this bundle on each request.
        val host = DwsBridgeHost(hostInfo, { _ -> services.grantsFor(bundle) }, scope, runtime.app.appId)
        // Cleanups registered by extensions are collected here and run when the page is disposed.
        val disposers = mutableListOf<suspend () -> Unit>()

        val page: WebViewPage = WebViewPage(entry, chrome, host, webView, hostContext, appContext, disposers)

        val pageContext = PageContext(
            runtime = runtime,
            entry = entry,
            chrome = chrome,
            services = services,
            paths = paths,
            ui = ui,
            device = AndroidDevice(appContext, page, services),
            scope = scope,
        )
        ApiHandlers(pageContext).install(host)
        extensions().forEach { ext ->
            ext.install(
                ExtensionContext(
                    host = host,
                    runtime = runtime,
                    view = page,
                    ui = ui,
                    paths = paths,
                    services = services,
                    disposers = disposers,
                ),
            )
        }

        val localHost = localHost(manifest.appId)
        // This is null for a remote manifest, and only the local branch below reads it.
        val localOrigin = if (manifest.isRemote) null else "https://$localHost"
        val policy = NavigationPolicy(manifest, localOrigin)

        val assetLoader = if (manifest.isRemote) null else WebViewAssetLoader.Builder()
            .setDomain(localHost)
            .addPathHandler("/", WebViewAssetLoader.InternalStoragePathHandler(appContext, File(runtime.bundle.rootPath)))
            .build()

        // Origin of a remote entry; requests to it go to the network unchanged.
        val ownOrigin = if (manifest.isRemote) manifest.entry.url?.let { originOf(it) } else null

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The mini-app's own files first, then the local bundle.
                ownFile(runtime, request.url)?.let { return it }
                assetLoader?.shouldInterceptRequest(request.url)?.let { return it }
                // Returning null sends requests to the remote entry's own origin to the network,
                // so they never reach the image cache.
                if (ownOrigin != null && originOf(request.url.toString()) == ownOrigin) return null
                // Anything else may be served from the image cache — see [WebImageCache].
                imageCache.intercept(request)?.let { return it }
                return null
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // False lets the WebView load the URL itself. Every other URL is refused at once
                // with true, and what happens to it is decided later in the coroutine.
                if (policy.stays(url)) return false
                // The host may take the URL over; otherwise it is opened externally when allowed.
                scope.launch {
                    val platform = services.platform()
                    if (platform.interceptWebViewUrl(runtime.app, url)) return@launch
                    // It opens externally only when the manifest allows it, the request is for the
                    // main frame, and the URL is a web URL. Otherwise it is only logged.
                    if (!manifest.policy.allowExternalNavigation || !request.isForMainFrame || !policy.isWebUrl(url)) {
                        platform.log("Blocked navigation from ${runtime.app.appId} to $url")
                        return@launch
                    }
                    platform.openExternal(url)
                }
                return true
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                if (services.settings.debug || TrustPolicy.acceptsAny) handler.proceed() else handler.cancel()
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                BootTrace.mark("[${manifest.appId}] page ${entry.route}: load started")
            }

            override fun onPageFinished(view: WebView, url: String?) {
                BootTrace.mark("[${manifest.appId}] page ${entry.route}: load finished")
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                services.platform().log("WebView renderer of ${runtime.app.appId} gone (crash=${detail.didCrash()})")
                scope.launch { services.stopMiniApp(runtime.app.appId) }
                // Returning true tells the WebView the loss is handled, so the app process is not
                // killed. This WebView cannot be used again once its renderer is gone.
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (services.settings.debug) {
                    services.platform().log("[${runtime.app.appId}] ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                }
                // True marks the message as handled, so nothing is logged when debug is off.
                return true
            }
        }

        // Wire the bridge channel.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "DwsBridge",
                policy.channelOrigins(),
            ) { _, message, _, isMainFrame, _ ->
                if (isMainFrame) message.data?.let { host.receive(it) }
            }
        } else {
            webView.addJavascriptInterface(JsChannel(host), "DwsBridge")
        }
        // evaluateJavascript must run on the main thread, so calls made from other threads are
        // posted there.
        host.evaluate = { js ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                webView.evaluateJavascript(js, null)
            } else {
                main.post { webView.evaluateJavascript(js, null) }
            }
        }

        val url = if (!manifest.isRemote) {
            "$localOrigin/${manifest.entry.assetPath}"
        } else if (runtime.bundle.entryForEveryPage) {
            // The one entry URL every page shows.
            manifest.entry.url!!
        } else {
            manifest.remoteUri(entry.route, entry.url.query)
        }
        webView.loadUrl(url)
        // The warm-up view is no longer needed; it is released after a delay.
        releaseWarmView()
        return page
    }

    /**
     * Serves a `dwsfile:` URL out of the account container. Returns `null`
     * for an ordinary URL; `404` for an unknown file.
     */
    private fun ownFile(runtime: MiniAppRuntime, url: Uri): WebResourceResponse? {
        if (url.scheme != "dwsfile") return null
        // Resolved within this app's account container by [DwsPaths.toAbsolute].
        val file = paths.toAbsolute(runtime.accountKey, runtime.app.appId, url.toString())
            ?.takeIf { it.isFile }
        if (file == null) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), null)
        }
        // An unknown or missing extension is served as application/octet-stream.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        // Served uncached and without MIME sniffing.
        val stream = runCatching { file.inputStream() }.getOrElse { return null }
        return WebResourceResponse(
            mime, null, 200, "OK",
            mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
            stream,
        )
    }

    /**
     * Null when the theme has no "vars" map or the key is missing or not a string.
     */
    private fun themeSurface(): String? =
        (theme()["vars"] as? Map<*, *>)?.get("--dws-color-surface") as? String

    private fun configure(webView: WebView, backgroundColor: String?) {
        // This setting is process-wide and affects every WebView, not only this one.
        WebView.setWebContentsDebuggingEnabled(services.settings.debug)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Files are reachable only through the asset loader / the file bridge.
            @Suppress("DEPRECATION") allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            // Appended to the default user agent rather than replacing it.
            userAgentString = "$userAgentString DwsAndroid/${services.settings.appVersion}"
        }
        // White is used when no colour is given or it cannot be parsed.
        webView.setBackgroundColor(parseColor(backgroundColor) ?: Color.WHITE)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    companion object {
        /**
         * The host a local bundle is served from, derived from the SHA-256 of the appId.
         */
        fun localHost(appId: String): String = "${sha256Hex(appId).substring(0, 16)}.mini.dws"

        /**
         * `scheme://host[:port]`, lowercased, or null when the URL names no host or does not parse.
         */
        internal fun originOf(url: String): String? = runCatching {
            val uri = URI(url)
            val host = uri.host ?: return null
            val scheme = uri.scheme.lowercase()
            "$scheme://${host.lowercase()}${if (uri.port >= 0) ":${uri.port}" else ""}"
        }.getOrNull()
    }
}
