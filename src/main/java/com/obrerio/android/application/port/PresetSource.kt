package com.obrerio.android.application.port

import com.obrerio.android.domain.distribution.LaunchManifest

/** Source of a built-in mini-app: resolves its bundle bytes and manifest. */
interface PresetSource {
    /**
     * Returns bytes and manifest together, the two inputs [BundleStore.install] takes.
     */
    suspend fun load(appId: String): Pair<ByteArray, LaunchManifest>?
}
