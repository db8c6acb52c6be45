package com.obrerio.android.application.distribution

import com.obrerio.android.domain.distribution.LaunchManifest

/** launch-manifest 請求 */
private class ManifestRequest(
    private val resolver: BundleResolver,
    private val appId: String,
    private val verType: Int,
) {
    /**
     * Every request carries the resolver's device id and null as the last argument.
     */
    suspend fun run(): LaunchManifest = resolver.distribution.manifest(appId, verType, resolver.deviceId, null)
}
