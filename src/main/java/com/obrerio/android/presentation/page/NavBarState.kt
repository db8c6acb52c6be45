/*
 * Immutable nav bar settings; custom defaults to false and capsule to true.
 */
package com.obrerio.android.presentation.page

data class NavBarState(
    val title: String,
    val background: String?,
    val textStyle: String?,
    val custom: Boolean = false,
    val capsule: Boolean = true,
)
