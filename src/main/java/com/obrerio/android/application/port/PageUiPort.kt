package com.obrerio.android.application.port

import java.time.LocalDateTime

/** UI requests from the scripting layer. */
interface PageUiPort {
    /**
     * durationMs defaults to 1500, i.e. 1.5 seconds.
     */
    suspend fun toast(title: String, durationMs: Int = 1500)

    /**
     * cancelable defaults to true; showCancel has no default and must always be passed.
     */
    suspend fun modal(
        title: String,
        content: String?,
        confirmText: String?,
        cancelText: String?,
        showCancel: Boolean,
        cancelable: Boolean = true,
    ): Boolean

    /**
     * Returns an index into [items], or null when no item was chosen.
     */
    suspend fun actionSheet(items: List<String>, title: String?): Int?

    suspend fun picker(
        items: List<String>,
        title: String?,
        selected: Int?,
    ): Int?

    /** Date/time picker; returns the chosen moment, or null when cancelled. */
    suspend fun datePicker(
        mode: String,
        initial: String?,
        min: String?,
        max: String?,
        title: String?,
    ): LocalDateTime?

    /** Text prompt; returns what the user typed, or null when cancelled. */
    suspend fun prompt(
        title: String,
        message: String?,
        placeholder: String?,
        initial: String?,
        keyboard: String,
        confirmText: String?,
        cancelText: String?,
    ): String?

    /** Full-screen image preview of [sources], starting at index [initial]. */
    suspend fun previewImages(sources: List<String>, initial: Int)

    /** Whether the app is on screen; true by default. */
    fun isAppOnScreen(): Boolean = true

    /**
     * Opens a background download card labelled [name]. Returns null when this
     * provider has no background download card.
     */
    fun backgroundDownload(name: String): BackgroundDownload? = null
}
