package com.obrerio.android.device

import android.content.ActivityNotFoundException
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import java.io.IOException

/** Runs [block], turning IO failures and missing activities into bridge errors. */
internal suspend fun <T> device(block: suspend () -> T): T =
    try {
        block()
    } catch (e: IOException) {
        // The exception message can be null, so a generic text stands in. Other exception types
        // pass through unchanged.
        throw DwsBridgeException("ERR_INTERNAL", e.message ?: "Device error.")
    } catch (e: ActivityNotFoundException) {
        throw DwsBridgeException("ERR_UNIMPLEMENTED", "No app on this device can do that.")
    }
