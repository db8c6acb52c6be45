package com.obrerio.android.presentation

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.config.DwsConfig
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.await
import com.obrerio.android.presentation.UiTesting.onMain
import com.obrerio.android.presentation.page.WebViewPage
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.dws.DwsBackendStub

/**
 * [appId] started through a fresh DwsAndroid against [backend], its screen shown; the test plays
 * the page's part by posting bridge frames and reading the replies the host sends back.
 */
internal class RunningPage(backend: DwsBackendStub, val appId: String = "dws.office.home", before: (DwsAndroid) -> Unit = {}) {
    val dws: DwsAndroid
    val screen: DwsMiniAppActivity
    private val frames = mutableListOf<Map<*, *>>()
    private val post: (String) -> Unit
    private var ids = 0

    init {
        forgetDws()
        forgetProviderRoots()
        val config = DwsConfig.load(readAsset = { name ->
            app.assets.open(name).use { it.reader().readText() }.replace(":${DwsBackendStub.PORT}/", ":${backend.port}/")
        })
        dws = DwsAndroid.init(app, config).also(before)
        check(await(onMain { dws.startMiniAppWithId(appId) }).isOk)
        screen = Robolectric.buildActivity(DwsMiniAppActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val runtime = dws.runtimeOf(appId)!!
        val page = runtime.viewOf(runtime.stack.top!!.pageId) as WebViewPage
        val evaluate = page.bridge.evaluate
        page.bridge.evaluate = { script ->
            frames += Json.parse(Json.parse(script.substringAfter("__dwsBridgeRecv(").dropLast(1)) as String) as Map<*, *>
            evaluate?.invoke(script)
        }
        val channel = shadowOf(page.webView).getJavascriptInterface("DwsBridge")
        post = { frame -> channel.javaClass.getMethod("postMessage", String::class.java).invoke(channel, frame) }
        post("""{"t":"hs","v":1,"app":"$appId"}""")
        until { frames.any { it["t"] == "hsa" } }
    }

    /** Posts an `inv` frame for [api] and returns its id; [reply] waits for the answer. */
    fun invoke(api: String, params: String = "{}"): Int =
        (++ids).also { post("""{"t":"inv","id":$it,"api":"$api","p":$params}""") }

    fun reply(id: Int): Map<*, *> {
        until { frames.any { it["t"] == "rep" && (it["id"] as Number).toInt() == id } }
        return frames.last { it["t"] == "rep" && (it["id"] as Number).toInt() == id }
    }

    /** The `d` of a successful reply, or the error code of a failed one. */
    fun result(id: Int): Any? = reply(id).let { if (it["ok"] == true) it["d"] else (it["e"] as Map<*, *>)["code"] }

    companion object {
        /** Drops the DwsAndroid instance, so that the next init builds a fresh one. */
        fun forgetDws() = DwsAndroid::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)

        /** FileProvider keeps its roots for the process, but each test gets its own cache dir. */
        fun forgetProviderRoots() =
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

        /** Turns the looper (and its clock) until [done] holds, for work that hops to IO and back. */
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
        }

        /** Waits for a dialog showing [text], taps that text and returns what the dialog showed. */
        fun tap(text: String): String {
            until { ShadowDialog.getLatestDialog()?.let { it.isShowing && UiTesting.findText(it.window!!.decorView, text) != null } == true }
            val shown = textsOf()
            UiTesting.findText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shown
        }

        /** Every text [dialog] shows, joined. */
        fun textsOf(dialog: Dialog = ShadowDialog.getLatestDialog()): String {
            fun walk(v: View): List<String> = when (v) {
                is TextView -> listOf(v.text.toString())
                is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
                else -> emptyList()
            }
            return walk(dialog.window!!.decorView).joinToString("|")
        }
    }
}
