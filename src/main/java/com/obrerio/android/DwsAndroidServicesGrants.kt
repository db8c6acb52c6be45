/*
 * Returns the grant list that android computes for an installed bundle, suspending while it does.
 */
package com.obrerio.android

import com.obrerio.android.application.port.InstalledBundle

internal class DwsAndroidServicesGrants(
    private val android: DwsAndroid,
) : suspend (InstalledBundle) -> List<String> {
    override suspend fun invoke(bundle: InstalledBundle): List<String> = android.grantsFor(bundle)
}
