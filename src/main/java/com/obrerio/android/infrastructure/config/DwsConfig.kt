package com.obrerio.android.infrastructure.config

import com.obrerio.android.infrastructure.json.Json

/**
 * Loads the two host config files and assembles them into the runtime
 * [DwsConfig].
 *
 *   dws-plugin-settings.json
 *     -> android.configAssetsName -> picks the package config file
 *   <package config>.json (the JSON downloaded from the DWS console)
 *
 * Callers supply [readAsset], which maps an asset name to its contents.
 */
class DwsConfig(
    val settings: DwsSettings,
    val packageConfig: DwsPackageConfig,
) {
    /**
     * Assembly always reads the settings asset first, because only it names the package config
     * asset.
     */
    companion object {
        const val DEFAULT_SETTINGS_ASSET = "dws-plugin-settings.json"

        /**
         * Nothing here catches exceptions, so a failure from readAsset, parsing or validation
         * reaches the caller and no partial config is returned.
         */
        fun load(readAsset: (String) -> String, settingsAsset: String = DEFAULT_SETTINGS_ASSET): DwsConfig {
            val rootJson = Json.parseObject(readAsset(settingsAsset))
            val settings = DwsSettings.fromJson(rootJson)
            val pkgJson = Json.parseObject(readAsset(settings.configAssetsName))
            return DwsConfig(settings, DwsPackageConfig.fromJson(pkgJson))
        }
    }
}
