/*
 * Forwards each PageUiPort request to the implementation the supplied lambda returns at call time,
 * passing arguments unchanged and returning its result. Defaults declared on the interface, such
 * as toast's 1500 ms, still apply to callers of this class and are passed through as explicit
 * values.
 */
package com.obrerio.android.application.port

import java.time.LocalDateTime

/**
 * Delegating [PageUiPort]: always forwards to `target()`, re-derived at
 * EACH call. Mirrors [DelegatingConsent].
 */
class DelegatingPageUi(
    private val target: () -> PageUiPort,
) : PageUiPort {
    override suspend fun toast(title: String, durationMs: Int) = target().toast(title, durationMs)

    override suspend fun modal(
        title: String,
        content: String?,
        confirmText: String?,
        cancelText: String?,
        showCancel: Boolean,
        cancelable: Boolean,
    ): Boolean = target().modal(title, content, confirmText, cancelText, showCancel, cancelable)

    override suspend fun actionSheet(items: List<String>, title: String?): Int? =
        target().actionSheet(items, title)

    override suspend fun picker(items: List<String>, title: String?, selected: Int?): Int? =
        target().picker(items, title, selected)

    override suspend fun datePicker(
        mode: String,
        initial: String?,
        min: String?,
        max: String?,
        title: String?,
    ): LocalDateTime? = target().datePicker(mode, initial, min, max, title)

    override suspend fun prompt(
        title: String, message: String?, placeholder: String?, initial: String?,
        keyboard: String, confirmText: String?, cancelText: String?,
    ): String? = target().prompt(title, message, placeholder, initial, keyboard, confirmText, cancelText)

    override suspend fun previewImages(sources: List<String>, initial: Int) =
        target().previewImages(sources, initial)

    /**
     * Not suspending, so the target is asked synchronously; it is overridden so the target's
     * answer replaces the interface default of true.
     */
    override fun isAppOnScreen(): Boolean = target().isAppOnScreen()

    /**
     * Overridden so a target that offers a download card is reached; without this override the
     * interface default would always return null.
     */
    override fun backgroundDownload(name: String): BackgroundDownload? =
        target().backgroundDownload(name)
}
