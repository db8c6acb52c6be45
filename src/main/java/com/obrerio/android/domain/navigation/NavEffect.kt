package com.obrerio.android.domain.navigation

/**
 * Sealed, so a host's when over these must handle every case, and adding one breaks exhaustive
 * matches. Effects compare by value, so two carrying equal PageEntry values are equal.
 */
sealed class NavEffect {
    /** page 已进入栈，宿主应追加到 UI */
    data class PushPage(val page: PageEntry) : NavEffect()

    /** page 以 replace 方式替换 old 进入栈 */
    data class ReplacePage(val old: PageEntry, val page: PageEntry) : NavEffect()

    /** 需要移除这些 page，宿主从 UI 移除 */
    data class RemovePages(val pages: List<PageEntry>) : NavEffect()

    /** 切换到 TabBar 的某个 shell */
    data class SelectTab(val index: Int, val page: PageEntry) : NavEffect()

    /** 从其它栈切换到某个 Tab */
    data class PushTabShell(val index: Int, val page: PageEntry) : NavEffect()

    /** 单个页面已显示给用户 */
    data class PageShown(val page: PageEntry) : NavEffect()

    /** 单个页面被前台新页面遮挡 */
    data class PageHidden(val page: PageEntry) : NavEffect()

    /** 单个页面正式离场 */
    data class PageUnloaded(val page: PageEntry) : NavEffect()

    /** 关闭当前应用 */
    data object CloseApp : NavEffect()
}
