/*
 * Delegates to the launcher's closeIdle, suspending until that call returns.
 */
package com.obrerio.android

internal class DwsAndroidIdleCloser(
    private val android: DwsAndroid,
) {
    suspend operator fun invoke() {
        android.launcher.closeIdle()
    }
}
