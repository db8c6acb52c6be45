/*
 * A data-class entry for a page in the navigation stack, holding a numeric id, a URL and a tab
 * flag.
 */
package com.obrerio.android.domain.navigation

/**
 * 一个逻辑页入栈条目。
 */
data class PageEntry(
    val pageId: Int,
    val url: PageUrl,
    val isTab: Boolean,
) {
    /**
     * Read from url on each access and not stored, so data-class equality and copy ignore it.
     */
    val route: String get() = url.route
}
