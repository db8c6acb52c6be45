/*
 * Serves a bundled app as its zip bytes paired with a parsed manifest, reading both through the
 * injected open function on the io dispatcher helper.
 */
package com.obrerio.android.infrastructure.storage

import com.obrerio.android.application.port.PresetSource
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.infrastructure.api.ManifestDto
import com.obrerio.android.infrastructure.json.Json

/**
 * 把 <dir>/<appId>.json + <dir>/<appId>.zip 当作内置应用源。
 *
 * dir 为 null 或任一资源不存在时返回 null。
 */
class AssetPresetSource(
    private val dir: String?,
    private val open: (String) -> ByteArray?,
) : PresetSource {
    override suspend fun load(appId: String): Pair<ByteArray, LaunchManifest>? = io {
        if (dir == null) return@io null
        val manifestBytes = open("$dir/$appId.json") ?: return@io null
        // The zip is read after the manifest, so a missing zip still returns null even when the
        // manifest exists.
        val zip = open("$dir/$appId.zip") ?: return@io null
        // Manifest bytes are decoded as UTF-8; parse errors are not caught here.
        zip to ManifestDto.fromJson(Json.parseObject(manifestBytes.toString(Charsets.UTF_8)))
    }
}
