package com.obrerio.android.presentation.screen

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import com.obrerio.android.DwsAndroid
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.presentation.page.WebViewPage
import com.obrerio.android.presentation.page.parseColor
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * The screen of one mini-app page, or of the tab shell that shows the current tab page above the
 * tab bar. [AndroidNavigator] starts and finishes these screens; the page views come from the
 * runtime and are attached here once created.
 */
class DwsMiniAppActivity : FragmentActivity() {

    val appId: String by lazy { intent.getStringExtra(EXTRA_APP_ID).orEmpty() }
    val isShell: Boolean by lazy { intent.getBooleanExtra(EXTRA_SHELL, false) }
    /** The page shown by a page screen; -1 for the shell, whose page follows the selected tab. */
    val pageId: Int by lazy { intent.getIntExtra(EXTRA_PAGE_ID, -1) }

    private var runtime: MiniAppRuntime? = null
    private var page: WebViewPage? = null
    private var unobserve: (() -> Unit)? = null
    private val entered = CompletableDeferred<Unit>()

    private lateinit var pageFrame: FrameLayout
    private lateinit var navBar: NavBarView
    private lateinit var loading: LoadingOverlay
    private var tabBar: TabBarView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val android = if (DwsAndroid.isInitialized) DwsAndroid.instance else null
        val runtime = android?.runtimeOf(appId)?.takeIf { !it.isClosed }
        // A screen restored after the runtime has gone has nothing to show.
        if (runtime == null) {
            entered.complete(Unit)
            finish()
            return
        }
        this.runtime = runtime
        android.navigator.register(this)

        val root = FrameLayout(this)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pageFrame = FrameLayout(this)
        column.addView(pageFrame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val tabs = runtime.bundle.config.tabBar
        if (isShell && tabs != null) {
            val remoteBase = runtime.bundle.manifest.entry.url
                ?.takeIf { runtime.bundle.manifest.isRemote }
                ?.let { runCatching { URI(it) }.getOrNull() }
            val bar = TabBarView(this, tabs, runtime.bundle.rootPath, remoteBase) { path ->
                android.scope.launch { runCatching { runtime.switchTab(path) } }
            }
            tabBar = bar
            column.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        root.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        navBar = NavBarView(
            this,
            onBack = { back() },
            onMore = { android.scope.launch { android.showMore(runtime) } },
            onClose = {
                // Close leaves the app running in the background, like leaving its root page.
                android.scope.launch {
                    android.navigator.detach(runtime)
                    android.rootLeft(runtime)
                }
            },
        )
        root.addView(navBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        loading = LoadingOverlay(this)
        root.addView(loading, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })

        val first = if (isShell) runtime.stack.pages.firstOrNull()?.takeIf { it.isTab }?.pageId else pageId
        val shown = first?.let { show(it) }
        if (shown == null) {
            entered.complete(Unit)
            finish()
            return
        }
        // The scene transition waits for the page's first paint.
        postponeEnterTransition()
        shown.whenDrawn {
            startPostponedEnterTransition()
            entered.complete(Unit)
            // The other tabs' views are made once the first tab has drawn (app.json `preloadTabs`).
            if (isShell) android.scope.launch { runtime.preloadTabs() }
        }
    }

    /** Shows the tab page [pageId] in the shell. */
    fun selectTab(pageId: Int) {
        show(pageId)
    }

    /** Finishes the screen for the navigator; without [animate] it goes without a transition. */
    fun finishByHost(animate: Boolean = true) {
        finish()
        if (!animate) @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }

    /** Suspends until the screen has entered (its page drew, or the screen is gone). */
    suspend fun awaitEntered() {
        entered.await()
    }

    private fun show(id: Int): WebViewPage? {
        val next = runtime?.viewOf(id) as? WebViewPage ?: return null
        if (next === page) return next
        page?.detach(this)
        unobserve?.invoke()
        page = next
        next.attach(this, pageFrame, 0)
        unobserve = next.chrome.observe { renderChrome() }
        renderChrome()
        tabBar?.render(next.entry.route)
        return next
    }

    private fun renderChrome() {
        val page = page ?: return
        val nav = page.chrome.navBar
        val background = parseColor(nav.background) ?: Color.WHITE
        val isRoot = isShell || runtime?.stack?.pages?.firstOrNull()?.pageId == pageId
        navBar.render(nav.title, background, nav.textStyle, showBack = !isRoot, custom = nav.custom, showCapsule = nav.capsule)
        // A custom nav bar floats over the page; otherwise the page starts below it.
        (pageFrame.layoutParams as LinearLayout.LayoutParams).topMargin =
            if (nav.custom) 0 else (NAV_BAR_DP * resources.displayMetrics.density).toInt()
        pageFrame.requestLayout()
        pageFrame.setBackgroundColor(parseColor(page.chrome.pageBackground) ?: Color.WHITE)
        loading.render(page.chrome.loading)
    }

    /** System back and the nav bar's back: pops a plain page, or leaves the app from its root. */
    private fun back() {
        val runtime = runtime ?: return finish()
        val android = DwsAndroid.instance
        val isRoot = isShell || runtime.stack.pages.firstOrNull()?.pageId == pageId
        finish()
        android.scope.launch {
            if (isRoot) android.rootLeft(runtime) else runtime.userPopped(pageId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        entered.complete(Unit)
        unobserve?.invoke()
        page?.detach(this)
        if (runtime != null) DwsAndroid.instance.navigator.unregister(this)
    }

    companion object {
        private const val EXTRA_APP_ID = "dws.appId"
        private const val EXTRA_PAGE_ID = "dws.pageId"
        private const val EXTRA_SHELL = "dws.shell"
        private const val NAV_BAR_DP = 44

        fun pageIntent(context: Context, appId: String, pageId: Int): Intent =
            Intent(context, DwsMiniAppActivity::class.java)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_PAGE_ID, pageId)

        fun shellIntent(context: Context, appId: String): Intent =
            Intent(context, DwsMiniAppActivity::class.java)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_SHELL, true)
    }
}
