package com.obrerio.android.application.port

import com.obrerio.android.domain.distribution.LaunchManifest

/** Installs, evicts, and resolves release bundles in the sandboxed store. */
interface BundleStore {
    /** Local install for (appId, verType), or null. */
    suspend fun installed(appId: String, verType: Int): InstalledBundle?

    suspend fun install(bytes: ByteArray, manifest: LaunchManifest): InstalledBundle

    /** The installed bundle of this very build with [manifest] applied, or null when it is not on disk. */
    suspend fun refreshManifest(manifest: LaunchManifest): InstalledBundle?

    /** Remove bundle(s). verType null = every channel; version null = every build. */
    suspend fun delete(appId: String, verType: Int? = null, version: String? = null)

    /**
     * Takes no appId, so unlike [delete] it is not limited to one app or channel.
     */
    suspend fun clearAll()

    /** Total bytes the app currently occupies on device. */
    suspend fun sizeOf(appId: String): Long

    /** Ids of the mini-apps currently installed; empty by default. */
    suspend fun installedAppIds(): List<String> = emptyList()
}
