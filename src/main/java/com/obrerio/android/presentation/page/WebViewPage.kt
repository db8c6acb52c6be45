package com.obrerio.android.presentation.page

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.obrerio.android.application.port.MiniPageView
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import kotlinx.coroutines.delay

/**
 * WebView 미니페이지. [whenDrawn] 으로 첫 페인트를 기다린 뒤 [attach] 로 붙이고, [dispose] 로 파기한다.
 */
class WebViewPage(
    override val entry: PageEntry,
    val chrome: PageChrome,
    val bridge: DwsBridgeHost,
    val webView: WebView,
    private val context: MutableContextWrapper,
    private val appContext: Context,
    private val disposers: List<suspend () -> Unit>,
) : MiniPageView {

    var host: Activity? = null
        private set
    var keepScreenOn: Boolean = false
        internal set
    var drawn: Boolean = false
        private set
    private var disposed = false
    private var polling = false
    private val drawnWaiters = mutableListOf<() -> Unit>()

    /** [MiniPageView] 파사드 브로드캐스트. */
    override fun broadcast(topic: String, data: Any?) = bridge.broadcast(topic, data)

    /**
     * 페이지가 그려지면(또는 [timeoutMs] 가 지나면) [action] 을 한 번만 실행. 이미 그려졌으면 즉시 실행.
     */
    fun whenDrawn(timeoutMs: Long = 1500L, action: () -> Unit) {
        if (drawn) {
            action()
            return
        }
        var fired = false
        // Both the draw path and the timeout call this. The flag makes the second caller do
        // nothing, so a page drawn at 400 ms runs action only once when the 1500 ms timer fires.
        val once: () -> Unit = { if (!fired) { fired = true; action() } }
        drawnWaiters.add(once)
        webView.postDelayed({ once() }, timeoutMs)
        poll()
    }

    private fun poll() {
        // Several whenDrawn calls share one polling chain. The flag stops a second
        // evaluateJavascript loop from starting while one is in flight.
        if (polling || drawn || disposed) return
        polling = true
        // DOM 루트(`dws-root`, 없으면 완료된 document 의 body)에 자식이 생기면 몇 프레임 뒤
        // window.__dwsPainted 를 세우고, 세워질 때까지 50ms 간격으로 다시 확인.
        webView.evaluateJavascript(RENDERED_JS) { res ->
            polling = false
            // Stops the retry chain once dispose has begun.
            if (disposed) return@evaluateJavascript
            // The result arrives JSON-encoded, so the script's true comes back as the string
            // "true". Anything else retries after 50 ms.
            if (res == "true") afterNextFrame() else webView.postDelayed({ poll() }, 50)
        }
    }

    /**
     * `__dwsPainted` 확인 후 렌더러가 프레임을 커밋하면([WebViewFeature.VISUAL_STATE_CALLBACK])
     * [drawn] 으로 전이하고 대기 중인 콜백을 실행.
     */
    private fun afterNextFrame() {
        val fire = {
            drawn = true
            val todo = drawnWaiters.toList()
            drawnWaiters.clear()
            todo.forEach { it() }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            WebViewCompat.postVisualStateCallback(webView, 1L) { fire() }
        } else {
            // 미지원 시: 약 2프레임 뒤 폴백.
            webView.postDelayed({ fire() }, 32)
        }
    }

    /**
     * WebView 를 기존 부모에서 떼어 [into] 의 [index] 위치에 붙이고 [activity] 를 호스트로 삼는다.
     */
    fun attach(activity: Activity, into: ViewGroup, index: Int = -1) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The wrapper points at the host activity only while attached. Detach and dispose reset it
        // to appContext.
        context.baseContext = activity
        host = activity
        webView.alpha = 1f
        into.addView(webView, index, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        applyKeepScreenOn()
    }

    /**
     * 현재 호스트가 [activity] 일 때만 부모에서 분리.
     */
    fun detach(activity: Activity) {
        // Another activity may have attached the page since, and detaching here would take it from
        // that host.
        if (host !== activity) return
        (webView.parent as? ViewGroup)?.removeView(webView)
        context.baseContext = appContext
        host = null
    }

    internal fun applyKeepScreenOn() {
        // Without a host the flag is only stored, and attach applies it.
        val window = host?.window ?: return
        if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * 브리지와 disposers 를 정리하고 350ms 뒤 WebView 를 떼어 stopLoading + `about:blank` + destroy.
     */
    override suspend fun dispose() {
        disposed = true
        drawnWaiters.clear()
        bridge.dispose()
        // A failing disposer is swallowed so the rest, and the WebView teardown, still run.
        disposers.forEach { runCatching { it() } }
        // This is cleared before the delay, while host still names the window.
        if (keepScreenOn) {
            keepScreenOn = false
            applyKeepScreenOn()
        }
        delay(350)
        (webView.parent as? ViewGroup)?.removeView(webView)
        context.baseContext = appContext
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.destroy()
    }

    private companion object {
        const val RENDERED_JS =
            "(function(){if(window.__dwsPainted)return true;var r=document.querySelector('dws-root');" +
                "var ok=r?r.childElementCount>0:(document.readyState==='complete'&&!!document.body&&document.body.childElementCount>0);" +
                "if(ok&&!window.__dwsPainting){window.__dwsPainting=1;var n=0;(function f(){if(++n>3)window.__dwsPainted=true;else requestAnimationFrame(f)})()}return false})()"
    }
}
