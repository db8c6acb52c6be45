/*
 * Builds the host settings from the "android" and "common" sub-objects of the parsed settings
 * JSON. Only android.configAssetsName is required. DwsConfig.load then reads that asset as the
 * package config, so this parse must succeed first. Every other field falls back to the same
 * default the constructor declares when its key is absent.
 */
package com.obrerio.android.infrastructure.config

import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.asStrings
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.int_
import com.obrerio.android.infrastructure.json.str

/**
 * The shipped dws-plugin-settings.json: shared host policy plus the name
 * of the per-package config file (android.configAssetsName).
 */
data class DwsSettings(
    val configAssetsName: String,
    val debug: Boolean = false,
    val appName: String = "",
    val appVersion: String = "",
    val hostBuild: Int = 0,
    val assetPathOfPresets: String? = null,
    val keepAliveCount: Int = 3,
    /** Lowercased by [fromJson]. */
    val linkHosts: List<String> = emptyList(),
    val updateCheckWaitMs: Long = 2000L,
) {
    companion object {
        fun fromJson(j: Map<String, Any?>): DwsSettings {
            val android = j["android"].asMap()
            val common = j["common"].asMap()
            // Without this name no package config can be located, so its absence throws
            // IllegalArgumentException rather than using a default.
            val configAssetsName = android.str("configAssetsName")
                ?: throw IllegalArgumentException("dws-plugin-settings.json has no android.configAssetsName.")
            return DwsSettings(
                configAssetsName = configAssetsName,
                debug = android.bool("debug"),
                appName = common.str("appName") ?: "",
                appVersion = common.str("appVersion") ?: "",
                hostBuild = common.int_("hostBuild") ?: 0,
                assetPathOfPresets = common.str("assetPathOfPresets"),
                keepAliveCount = common.int_("keepAliveCount") ?: 3,
                linkHosts = common["linkHosts"].asStrings().map { it.lowercase() },
                updateCheckWaitMs = (common.int_("updateCheckWaitMs") ?: 2000).toLong(),
            )
        }
    }
}
