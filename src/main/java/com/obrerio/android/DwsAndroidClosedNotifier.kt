/*
 * Tells the platform that the runtime's app moved to the CLOSED state, using the app id from the
 * runtime's app info.
 */
package com.obrerio.android

import com.obrerio.android.application.host.MiniProgramState
import com.obrerio.android.application.runtime.MiniAppRuntime

internal class DwsAndroidClosedNotifier(
    private val android: DwsAndroid,
    private val runtime: MiniAppRuntime,
) {
    suspend operator fun invoke() {
        android.platform.onMiniProgramStateChange(runtime.app.appId, MiniProgramState.CLOSED)
    }
}
