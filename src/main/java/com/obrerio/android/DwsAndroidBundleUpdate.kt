/*
 * Offers an installed bundle's manifest to the runtime launched for its app id, doing nothing when
 * none is running.
 */
package com.obrerio.android

import com.obrerio.android.application.port.InstalledBundle

internal class DwsAndroidBundleUpdate(
    private val android: DwsAndroid,
    private val installed: InstalledBundle,
) {
    operator fun invoke() {
        val runtime = android.launcher.runtimeOf(installed.manifest.appId)
        runtime?.offerUpdate(installed.manifest)
    }
}
