/*
 * One tab entry: its page route, its label, and optional plain and selected icon paths.
 */
package com.obrerio.android.domain.distribution

data class TabItem(val pagePath: String, val text: String, val iconPath: String? = null, val selectedIconPath: String? = null)
