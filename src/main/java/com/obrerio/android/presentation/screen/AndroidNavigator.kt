/*
 * Turns navigation effects from a mini-app runtime into Android activity starts and finishes. All
 * three public entry points run on the main dispatcher. The screens list, filled by register and
 * emptied by unregister, is searched by app id, page id and shell flag to find screens to finish
 * or to switch tabs on. New screens are started from an explicit host, else the tracked current
 * activity, else the application context. reattach rebuilds a whole surviving stack in one batch,
 * while detach and CloseApp finish every registered screen of the app.
 */
package com.obrerio.android.presentation.screen

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import com.obrerio.android.application.port.NavigatorPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.navigation.NavEffect
import com.obrerio.android.presentation.ActivityTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android 实现的 [NavigatorPort] —— 把 `domain.navigation` 的副作用映射为真实的 `Activity` 指令：
 *  - push 页 → 启动 `DwsMiniAppActivity` 页
 *  - push tab shell → 启动 shell `Activity`
 *  - replace 页 → 启动新页，然后 `finish` 旧页
 *  - removePages → `finish` 对应的页或 shell `Activity`
 *  - closeApp → `finish` 该小程序的全部 `Activity`
 */
class AndroidNavigator(
    private val appContext: Context,
    private val tracker: ActivityTracker,
) : NavigatorPort {

    /**
     * Holds each screen from register until unregister; the lookups below take the first match, so
     * among duplicates the earliest registered wins.
     */
    private val screens = mutableListOf<DwsMiniAppActivity>()

    internal fun register(activity: DwsMiniAppActivity) { screens.add(activity) }
    internal fun unregister(activity: DwsMiniAppActivity) { screens.remove(activity) }

    private fun screensOf(appId: String): List<DwsMiniAppActivity> =
        screens.filter { it.appId == appId }

    /**
     * Shells are excluded here, so a tab page can only be reached through shell(), never by its
     * page id.
     */
    private fun pageScreen(appId: String, pageId: Int): DwsMiniAppActivity? =
        screens.firstOrNull { it.appId == appId && !it.isShell && it.pageId == pageId }

    private fun shell(appId: String): DwsMiniAppActivity? =
        screens.firstOrNull { it.appId == appId && it.isShell }

    override suspend fun present(runtime: MiniAppRuntime, effect: NavEffect): Unit =
        withContext(Dispatchers.Main) {
            val id = runtime.app.appId
            when (effect) {
                is NavEffect.PushPage ->
                    start(DwsMiniAppActivity.pageIntent(appContext, id, effect.page.pageId), waitForFirstFrame = true)
                is NavEffect.PushTabShell ->
                    start(DwsMiniAppActivity.shellIntent(appContext, id), waitForFirstFrame = true)
                is NavEffect.SelectTab -> shell(id)?.selectTab(effect.page.pageId)
                is NavEffect.ReplacePage -> {
                    // The old screen is looked up before starting so it can act as the launch
                    // host; if none is found, start falls back to the tracked activity or the app
                    // context.
                    val old = pageScreen(id, effect.old.pageId)
                    start(DwsMiniAppActivity.pageIntent(appContext, id, effect.page.pageId), from = old)
                    // Finishing only after start returns keeps the old page alive as the host
                    // until the new intent has been issued.
                    old?.finishByHost(false)
                }
                is NavEffect.RemovePages ->
                    effect.pages.forEach {
                        (if (it.isTab) shell(id) else pageScreen(id, it.pageId))?.finishByHost()
                    }
                // Does the same as detach: every screen with this app id, shell and pages alike,
                // is finished.
                NavEffect.CloseApp -> screensOf(id).forEach { it.finishByHost() }
                // Page lifecycle effects are broadcast by the runtime, not presented.
                else -> Unit
            }
        }

    override suspend fun detach(runtime: MiniAppRuntime): Unit = withContext(Dispatchers.Main) {
        screensOf(runtime.app.appId).forEach { it.finishByHost() }
    }

    /**
     * 按幸存栈为每一项构造页或 shell 的 Intent，并一次性批量启动来重建；栈为空时不做任何事。
     */
    override suspend fun reattach(runtime: MiniAppRuntime): Unit = withContext(Dispatchers.Main) {
        val id = runtime.app.appId
        // Each tab entry maps to the shell intent, so a stack of [tab, page 3, page 5] becomes
        // [shell, page 3, page 5] in that back-stack order.
        val intents = runtime.stack.pages.map { e ->
            if (e.isTab) DwsMiniAppActivity.shellIntent(appContext, id)
            else DwsMiniAppActivity.pageIntent(appContext, id, e.pageId)
        }
        if (intents.isNotEmpty()) {
            val host = tracker.current ?: appContext
            // Only the first intent, the root of the batch, gets NEW_TASK when launching from a
            // non-activity context.
            if (host !is Activity) intents.first().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            host.startActivities(intents.toTypedArray())
        }
    }

    /**
     * 启动页。给了 [from] 时用它作为宿主；否则用 [tracker] 追踪的当前页，若没有则退到 app context。
     * 宿主是小程序页时先等它进场完成。从非 Activity 宿主 start 需要 `FLAG_ACTIVITY_NEW_TASK`。
     */
    private suspend fun start(
        intent: Intent,
        from: Activity? = null,
        waitForFirstFrame: Boolean = false,
    ) {
        // Fallback order is the explicit host, then the tracked current activity, then the
        // application context.
        val host = from ?: tracker.current ?: appContext
        (host as? DwsMiniAppActivity)?.awaitEntered()
        if (host !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            host.startActivity(intent)
            return
        }
        // 需要时以场景转场动画的选项启动，否则不带选项。
        val options = if (waitForFirstFrame)
            // Push effects request the scene transition; ReplacePage keeps the default false and
            // starts with no options bundle.
            ActivityOptions.makeSceneTransitionAnimation(host).toBundle() else null
        host.startActivity(intent, options)
    }
}
