package com.obrerio.android.presentation.ui

import android.app.Activity
import android.app.Dialog
import android.view.ContextThemeWrapper
import com.obrerio.android.R
import com.obrerio.android.presentation.ActivityTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Shared plumbing for dialogs.
 *
 * Every dialog is shown through [ask] (a suspending, resume-once coroutine around
 * `setOnDismissListener`), themed by [themed], and resolved against the live Activity
 * from [ActivityTracker].
 */
open class DialogHost(
    protected val tracker: ActivityTracker,
    private val language: () -> String,
) {
    /** The interface strings for the currently-selected language. */
    protected val texts: Texts get() = Texts.of(language())

    /** The Activity in focus, or a clear error if none is available. */
    protected fun activity(): Activity =
        tracker.current ?: error("No activity is on screen to show a dialog.")

    /** A context wrapper applying the dws dialog theme. */
    protected fun themed(a: Activity): ContextThemeWrapper =
        ContextThemeWrapper(a, R.style.Theme_Dws_Dialog)

    /**
     * Converts dp to pixels and truncates, e.g. 3 dp at density 1.5 gives 4.5, then 4 px.
     */
    protected fun dp(a: Activity, v: Int): Int = (v * a.resources.displayMetrics.density).toInt()

    /**
     * Shows a dialog built by [build] and suspends until it yields a result.
     *
     * [build] receives the Activity and a `finish` callback that resolves the suspension with a
     * result; only the first call to `finish` counts, later ones are ignored. If the dialog is
     * otherwise dismissed (cancel, outside tap, back) the suspension resolves with [onDismiss].
     * Cancelling the surrounding coroutine dismisses the dialog.
     */
    protected suspend fun <T> ask(onDismiss: T, build: (Activity, finish: (T) -> Unit) -> Dialog): T =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                var done = false
                // Resuming a continuation twice throws, so `done` keeps only the first result; no
                // locking is needed because everything here runs on the main thread.
                fun finish(value: T) { if (!done) { done = true; cont.resume(value) } }
                val dialog = build(activity(), ::finish)
                dialog.setOnDismissListener { finish(onDismiss) }
                // The dismiss this triggers also calls the listener above, and that resume on an
                // already-cancelled continuation is ignored.
                cont.invokeOnCancellation { dialog.dismiss() }
                // Shown last, so both listeners are in place before any dismissal can happen.
                dialog.show()
            }
        }
}
