package com.obrerio.android.application.host

import com.obrerio.android.domain.catalog.AppInfo

/**
 * 宿主平台事件处理回调。所有方法都有默认实现，按需覆盖即可。
 */
open class DwsPlatformEventHandler {

    /**
     * 为小程序返回自定义菜单，默认没有。
     */
    open suspend fun getCustomMenus(app: AppInfo): List<CustomMenu> = emptyList()

    /**
     * 用户点击自定义菜单时的回调。menuId 与 [getCustomMenus] 的某一项对应。
     */
    open suspend fun customMenuClick(menuId: Int, data: ShareData) {}

    /**
     * 小程序状态变更回调：启动、切到前台、切到后台、关闭。
     */
    open suspend fun onMiniProgramStateChange(appId: String, state: MiniProgramState) {}

    /** 打开外部链接。默认返回 false（未处理）。 */
    open suspend fun openExternal(url: String): Boolean = false

    /**
     * 拦截 webview 的 URL 跳转。默认返回 false（未处理）。
     */
    open suspend fun interceptWebViewUrl(app: AppInfo, url: String): Boolean = false

    /** 小程序运行时打点转发。props 是原始键值对。 */
    open suspend fun reportEvent(event: String, app: AppInfo, props: Map<String, Any?>) {}

    /** 实时日志回传 */
    open suspend fun reportRealTimeLog(appId: String, page: String, logs: List<LogItem>) {}

    /** 日志输出，默认忽略。 */
    open fun log(message: String) {}
}
