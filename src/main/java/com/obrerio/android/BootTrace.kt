package com.obrerio.android

import android.os.Process
import android.os.SystemClock
import android.util.Log

/**
 * Coarse cold-start timing.
 * [mark] logs during the first window after the *process* starts.
 * Filter: `adb logcat -s DwsBoot:I`
 */
object BootTrace {
    private const val TAG = "DwsBoot"

    /** Process start, falling back to the current uptime if it cannot be read. */
    private val start: Long =
        runCatching { Process.getStartUptimeMillis() }.getOrElse { SystemClock.uptimeMillis() }

    private const val WINDOW_MS = 30_000L

    fun mark(step: String) {
        // Both sides use the uptime clock. With the fallback start, dt counts from first use of
        // BootTrace instead.
        val dt = SystemClock.uptimeMillis() - start
        // Marks after 30 seconds are dropped silently.
        if (dt <= WINDOW_MS) {
            Log.i(TAG, "+${dt}ms $step")
        }
    }
}
