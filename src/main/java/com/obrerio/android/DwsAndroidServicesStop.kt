/*
 * Stops the mini app with the given app id through android.
 */
package com.obrerio.android

internal class DwsAndroidServicesStop(
    private val android: DwsAndroid,
) : suspend (String) -> Unit {
    override suspend fun invoke(appId: String) {
        android.stopMiniApp(appId)
    }
}
