/*
 * The visible flag is fixed at construction, so one instance reports the same state each time for
 * its runtime's app id.
 */
package com.obrerio.android

import com.obrerio.android.application.host.MiniProgramState
import com.obrerio.android.application.runtime.MiniAppRuntime

/**
 * Reports a mini-program foreground/background change to the platform event handler.
 */
internal class DwsAndroidVisibilityNotifier(
    private val android: DwsAndroid,
    private val runtime: MiniAppRuntime,
    private val visible: Boolean,
) {
    suspend operator fun invoke() {
        // True maps to FOREGROUND and false to BACKGROUND.
        val state: MiniProgramState =
            if (visible) MiniProgramState.FOREGROUND else MiniProgramState.BACKGROUND
        android.platform.onMiniProgramStateChange(runtime.app.appId, state)
    }
}
