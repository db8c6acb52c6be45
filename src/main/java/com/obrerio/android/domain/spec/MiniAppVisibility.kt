/*
 * Holds listing hints for a mini app: a pinned-by-default flag, an optional category and tags.
 */
package com.obrerio.android.domain.spec

data class MiniAppVisibility(
    val defaultPinned: Boolean = false,
    val category: String? = null,
    val tags: List<String> = emptyList(),
)
