/*
 * Describes a message template by its id and title, with an optional description.
 */
package com.obrerio.android.domain.identity

data class MessageTemplateInfo(
    val templateId: String,
    val title: String,
    val description: String?,
)
