package com.obrerio.android.application.port

import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.LaunchManifest

/**
 * An installed release bundle: its local root directory (empty for remote
 * mode), manifest and app config.
 */
class InstalledBundle(
    val rootPath: String,
    val manifest: LaunchManifest,
    val config: AppConfig,
    val entryForEveryPage: Boolean = false,
) {
    /**
     * Both factories build remote-mode records with an empty rootPath; only the app.json variant
     * sets entryForEveryPage to true.
     */
    companion object {
        /** Record for remote mode with a config derived from the manifest. */
        fun remote(m: LaunchManifest): InstalledBundle =
            InstalledBundle(rootPath = "", manifest = m, config = AppConfig.forRemote(m))

        /** Remote mode with the app's published `app.json` as the config. */
        fun remote(m: LaunchManifest, appJson: AppConfig): InstalledBundle =
            InstalledBundle(rootPath = "", manifest = m, config = appJson.withManifestDefaults(m), entryForEveryPage = true)
    }
}
