/*
 * Tab bar settings, with a lookup from a page route to its tab position.
 */
package com.obrerio.android.domain.distribution

data class TabBarConfig(
    val items: List<TabItem>,
    val color: String? = null,
    val selectedColor: String? = null,
    val backgroundColor: String? = null,
    val custom: Boolean = false,
) {
    /**
     * Needs an exact match; the first match wins, and -1 means no tab has that route.
     */
    fun indexOf(route: String): Int = items.indexOfFirst { it.pagePath == route }
}
