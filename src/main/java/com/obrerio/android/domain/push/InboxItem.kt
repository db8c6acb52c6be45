package com.obrerio.android.domain.push

/** One push inbox entry. */
data class InboxItem(
    val id: String,
    val title: String,
    val body: String,
    /** Optional image URL. */
    val imageUrl: String?,
    val action: PushAction,
    val createdAt: String,
    val opened: Boolean,
)
