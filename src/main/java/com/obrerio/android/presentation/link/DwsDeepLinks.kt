package com.obrerio.android.presentation.link

import android.content.Intent
import com.obrerio.android.domain.runtime.MiniAppStartResult

/**
 * Handles VIEW intents carrying a link. Launch links start a mini app and are
 * reported through `onResult`; any other link is reported through
 * `onOtherLink` instead of being handled.
 */
class DwsDeepLinks(
    private val isLaunchLink: (raw: String) -> Boolean,
    private val start: suspend (raw: String) -> MiniAppStartResult,
) {
    /**
     * Handle [intent] if it is a not-yet-consumed VIEW link. Returns true only
     * when a launch link was started; other links are marked consumed, reported
     * and yield false.
     */
    suspend fun handle(
        intent: Intent?,
        onResult: (raw: String, result: MiniAppStartResult) -> Unit = { _, _ -> },
        onOtherLink: (raw: String) -> Unit = {},
    ): Boolean {
        // Only VIEW intents are considered; null and other actions return false and leave the
        // intent untouched.
        if (intent == null || intent.action != Intent.ACTION_VIEW) return false
        // One deep link → one handling (the intent is marked consumed so it
        // isn't replayed).
        if (intent.getBooleanExtra(HANDLED, false)) return false
        // A VIEW intent with no data returns false without being marked, so a later call checks it
        // again.
        val raw = intent.dataString ?: return false
        // Marked before the link is classified or started, so a link whose start throws or is
        // cancelled is still never handled a second time.
        intent.putExtra(HANDLED, true)
        if (!isLaunchLink(raw)) {
            // Not a launch link — report it instead.
            onOtherLink(raw)
            return false
        }
        val result = start(raw)
        // onResult runs only after start has returned.
        onResult(raw, result)
        return true
    }

    private companion object {
        const val HANDLED = "dws.link.handled"
    }
}
