package com.obrerio.android.infrastructure

import com.obrerio.android.application.host.DwsPlatformEventHandler
import com.obrerio.android.application.host.HostServices
import com.obrerio.android.application.host.HostSettings
import com.obrerio.android.application.identity.IdentityUseCases
import com.obrerio.android.application.permission.PermissionUseCases
import com.obrerio.android.application.port.BackgroundDownload
import com.obrerio.android.application.port.DelegatingConsent
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.MiniPageView
import com.obrerio.android.application.port.MiniPageViewFactory
import com.obrerio.android.application.port.NavigatorPort
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.navigation.NavEffect
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.domain.spec.MiniAppPolicy
import com.obrerio.android.infrastructure.api.HttpIdentityRepository
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import com.obrerio.android.infrastructure.bridge.DwsHostInfo
import com.obrerio.android.infrastructure.bridge.api.ApiHandlers
import com.obrerio.android.infrastructure.bridge.api.DevicePort
import com.obrerio.android.infrastructure.bridge.api.PageChromeControl
import com.obrerio.android.infrastructure.bridge.api.PageContext
import com.obrerio.android.infrastructure.config.DwsPackageConfig
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.storage.DwsPaths
import com.obrerio.android.infrastructure.storage.FileAppStores
import com.obrerio.android.infrastructure.storage.FileKeyValueStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dws.DwsBackendStub

/** The bridge protocol through a page's DwsBridgeHost with the real API groups installed, as WebViewPageFactory joins them. */
@RunWith(RobolectricTestRunner::class)
class BridgeHostTest {
    private val root: File = Files.createTempDirectory("dws").toFile()
    private val paths = DwsPaths(root)
    private val out = ArrayList<Map<String, Any?>>()
    private var watchers = 0
    private val grants = listOf("nav.*", "app.*", "storage.*", "net.*", "page.info", "custom.*", "ui.actionSheet")

    private val config = DwsPackageConfig.fromJson(Json.parseObject(File("src/main/assets/dws-package-config.json").readText()))
    private val stores = FileAppStores(paths)
    private val noConsent = DelegatingConsent { error("no consent in this test") }
    private val services = HostServices(
        settings = HostSettings("Host", "9.9.9", 1, debug = true),
        deviceId = "dev-1",
        identity = IdentityUseCases(HttpIdentityRepository(DwsApiClient(config)), stores.sessions, noConsent),
        permissions = PermissionUseCases(stores, noConsent, { error("no OS in this test") }),
        platform = { DwsPlatformEventHandler() },
        customApis = mapOf("echo" to { call -> mapOf("app" to call.appId, "page" to call.pageId, "p" to call.params) }),
        storageFor = { ak, id -> FileKeyValueStore(File(paths.dataDir(ak, id), "store.json")) },
        grantsFor = { grants },
        account = { null },
        theme = { "light" },
        languageTag = { "en" },
        startMiniApp = { _, _ -> MiniAppStartResult(0) },
        stopMiniApp = {},
        runningApp = { null },
        children = { emptyList() },
    )
    private val ui = object : PageUiPort {
        override suspend fun toast(title: String, durationMs: Int) {}
        override suspend fun modal(title: String, content: String?, confirmText: String?, cancelText: String?, showCancel: Boolean, cancelable: Boolean) = true
        override suspend fun actionSheet(items: List<String>, title: String?): Int? = null
        override suspend fun picker(items: List<String>, title: String?, selected: Int?): Int? = null
        override suspend fun datePicker(mode: String, initial: String?, min: String?, max: String?, title: String?) = null
        override suspend fun prompt(title: String, message: String?, placeholder: String?, initial: String?, keyboard: String, confirmText: String?, cancelText: String?): String? = null
        override suspend fun previewImages(sources: List<String>, initial: Int) {}
        override fun backgroundDownload(name: String): BackgroundDownload? = null
    }
    private val device = object : DevicePort {
        override fun info() = mapOf<String, Any?>("platform" to "android")
        override fun vibrate(durationMs: Int) {}
        override fun writeClipboard(text: String) {}
        override fun readClipboard() = ""
        override fun keepScreenOn(on: Boolean) {}
        override fun networkStatus() = mapOf<String, Any?>("type" to "wifi", "isConnected" to true)
        override fun watchNetwork(onChange: (Map<String, Any?>) -> Unit): () -> Unit {
            watchers++; onChange(networkStatus()); return { watchers-- }
        }
    }
    private val chrome = object : PageChromeControl {
        override fun setLoading(title: String?) {}
        override fun setNavBar(title: String?, background: String?, textStyle: String?) {}
    }
    private val hosts = ArrayList<DwsBridgeHost>()

    /** Builds each page's bridge host the way WebViewPageFactory does. */
    private val factory = object : MiniPageViewFactory {
        override suspend fun create(runtime: MiniAppRuntime, entry: PageEntry): MiniPageView {
            val host = DwsBridgeHost(DwsHostInfo("android", services.settings.appVersion), { services.grantsFor(runtime.bundle) },
                CoroutineScope(Dispatchers.Unconfined), runtime.app.appId)
            host.evaluate = { script -> out += frameOf(script) }
            ApiHandlers(PageContext(runtime, entry, chrome, services, paths, ui, device, CoroutineScope(Dispatchers.Unconfined))).install(host)
            hosts += host
            return object : MiniPageView {
                override val entry = entry
                override fun broadcast(topic: String, data: Any?) = host.broadcast(topic, data)
                override suspend fun dispose() = host.dispose()
            }
        }
    }
    private val navigator = object : NavigatorPort {
        override suspend fun present(runtime: MiniAppRuntime, effect: NavEffect) {}
        override suspend fun detach(runtime: MiniAppRuntime) {}
        override suspend fun reattach(runtime: MiniAppRuntime) {}
    }
    private val manifest = LaunchManifest("demo.app", "Demo", "1.0.0", 1, 0,
        policy = MiniAppPolicy(allowedDomains = listOf("127.0.0.1")))
    private val runtime = MiniAppRuntime(InstalledBundle(root.path, manifest, AppConfig.fromJson(mapOf("pages" to listOf("index", "b")))),
        MiniStartOptions(), "anonymous", factory, navigator)
    private val host: DwsBridgeHost get() = hosts.first()

    /** The frame inside `window.__dwsBridgeRecv("…")`. */
    private fun frameOf(script: String): Map<String, Any?> =
        Json.parseObject(Json.parse(script.substringAfter("__dwsBridgeRecv(").removeSuffix(")")) as String)

    private fun post(vararg frame: Pair<String, Any?>): Map<String, Any?>? = runBlocking {
        out.clear(); host.handle(Json.stringify(mapOf(*frame))); out.lastOrNull()
    }

    private fun call(api: String, p: Any? = null, id: Int = 7) = post("t" to "inv", "id" to id, "api" to api, "p" to p)!!
    private fun codeOf(api: String, p: Any? = null) = (call(api, p)["e"] as Map<*, *>)["code"]

    private fun connect() {
        if (hosts.isEmpty()) runBlocking { runtime.start() }
        val hsa = post("t" to "hs", "v" to 1, "app" to "demo.app")!!
        assertEquals(grants, hsa["granted"])
        assertEquals("9.9.9", (hsa["host"] as Map<*, *>)["version"])
    }

    @Test
    fun handshakeGatesEveryCall() {
        runBlocking { runtime.start() }
        assertEquals("ERR_NOT_CONNECTED", codeOf("page.info"))
        assertEquals(emptyList<String>(), post("t" to "hs", "v" to 1, "app" to "other.app")!!["granted"])
        assertEquals(emptyList<String>(), post("t" to "hs", "v" to 2, "app" to "demo.app")!!["granted"])
        assertEquals("ERR_NOT_CONNECTED", codeOf("page.info"))
        connect()
        assertEquals("ERR_PERMISSION_DENIED", codeOf("ui.toast", mapOf("title" to "x")))
        assertEquals("ERR_UNIMPLEMENTED", codeOf("storage.nope"))
        assertEquals("ERR_UNIMPLEMENTED", codeOf("custom.nope"))
        assertEquals("ERR_INVALID_PARAMS", codeOf("storage.get"))
        assertEquals("ERR_CANCELLED", codeOf("ui.actionSheet", mapOf("items" to listOf("a"))))
        assertEquals(null, post("t" to "inv", "api" to "page.info"))
        assertEquals(null, runBlocking { out.clear(); host.handle("not json"); out.lastOrNull() })
    }

    @Test
    fun invokeRepliesThroughTheApiGroups() {
        connect()
        assertEquals(mapOf("t" to "rep", "id" to 7, "ok" to true), call("storage.set", mapOf("key" to "k", "value" to listOf(1, "two"))))
        assertEquals(listOf(1, "two"), call("storage.get", mapOf("key" to "k"))["d"])
        assertEquals(mapOf("app" to "demo.app", "page" to 1, "p" to mapOf("value" to 5)), call("custom.echo", 5)["d"])
        assertEquals(mapOf("pageId" to 2), call("nav.open", mapOf("url" to "b?x=1"))["d"])
        assertEquals(listOf("index", "b"), (call("nav.pages")["d"] as List<*>).map { (it as Map<*, *>)["route"] })
        assertEquals("ERR_DOMAIN_NOT_ALLOWED", codeOf("net.request", mapOf("url" to "https://elsewhere.example/")))
        // app.emit reaches every page of the app as an `appEvent` broadcast.
        call("app.emit", mapOf("topic" to "hello", "data" to 1))
        assertEquals(mapOf("t" to "evt", "id" to 0, "api" to "appEvent", "d" to mapOf("topic" to "hello", "data" to 1)), out.first())
    }

    @Test
    fun netRequestGoesToTheAllowedHost() {
        val stub = DwsBackendStub().start()
        try {
            connect()
            val d = call("net.request", mapOf("url" to "http://127.0.0.1:18601/api/v1/runtime/miniapps", "header" to mapOf("Host" to "x")))["d"] as Map<*, *>
            assertEquals(401, d["statusCode"])
            assertEquals("UNAUTHORIZED", (d["data"] as Map<*, *>)["code"])
        } finally { stub.stop() }
    }

    @Test
    fun streamsEmitUntilUnsubscribedOrDisposed() {
        connect()
        assertEquals(mapOf("t" to "evt", "id" to 9, "d" to mapOf("type" to "wifi", "isConnected" to true)),
            post("t" to "sub", "id" to 9, "api" to "net.watchStatus"))
        assertEquals(1, watchers)
        post("t" to "uns", "id" to 9)
        assertEquals(0, watchers)
        post("t" to "sub", "id" to 10, "api" to "net.watchStatus")
        host.dispose()
        assertEquals(0, watchers)
        assertEquals(null, post("t" to "inv", "id" to 1, "api" to "page.info"))
    }

    @Test
    fun bigFramesTravelInChunksBothWays() {
        connect()
        val big = "x".repeat(600_000)
        val frame = Json.stringify(mapOf("t" to "inv", "id" to 3, "api" to "storage.set", "p" to mapOf("key" to "big", "value" to big)))
        val pieces = frame.chunked(300_000)
        runBlocking {
            out.clear()
            pieces.forEachIndexed { i, s -> host.handle(Json.stringify(mapOf("t" to "chk", "id" to 1, "i" to i, "n" to pieces.size, "s" to s))) }
        }
        assertEquals(mapOf("t" to "rep", "id" to 3, "ok" to true), out.single())
        call("storage.get", mapOf("key" to "big"))
        assertEquals(listOf("chk", "chk"), out.map { it["t"] })
        val whole = Json.parseObject(out.joinToString("") { it["s"] as String })
        assertEquals(big, whole["d"])
    }
}
