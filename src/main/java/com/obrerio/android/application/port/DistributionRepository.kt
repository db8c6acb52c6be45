package com.obrerio.android.application.port

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.SyncedApp

/** Distribution API: launch-session manifest + download. */
interface DistributionRepository {
    /** Resolves the launch manifest for the app. */
    suspend fun manifest(appId: String, verType: Int, deviceId: String?, ticket: String?): LaunchManifest

    /** The app's remote `app.json` as parsed JSON; null by default. */
    suspend fun remoteAppJson(entryUrl: String): Map<String, Any?>? = null

    /** Downloads the bundle bytes. */
    suspend fun download(url: String, maxBytes: Long): ByteArray

    /** Server grants for the app. */
    suspend fun grants(appId: String): List<String>

    /** Batch update-check for the given apps; null by default. */
    @Throws(DwsBackendException::class)
    suspend fun sync(appIds: List<String>, deviceId: String?): List<SyncedApp>? = null
}
