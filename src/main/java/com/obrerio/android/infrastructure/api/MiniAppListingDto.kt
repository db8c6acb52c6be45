/*
 * Parses one catalog entry into MiniAppListing, reusing SpecDto for the entry, policy and theme
 * blocks; unlike ManifestDto it has no reverse mapping.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.domain.catalog.MiniAppListing
import com.obrerio.android.domain.spec.MiniAppVisibility
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.asStrings
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.str

/**
 * 目录单条 wire JSON → [MiniAppListing]：清单要素 + visibility，无包分发/构建字段。
 */
object MiniAppListingDto {
    /**
     * The required key here is "id", not "appId". The icon URL comes from the nested "icon"
     * object's "url" field, not a top-level key.
     */
    fun fromJson(j: Map<String, Any?>): MiniAppListing = MiniAppListing(
        id = str(j, "id") ?: throw IllegalArgumentException("id is missing"),
        name = str(j, "name").orEmpty(),
        description = str(j, "description"),
        type = str(j, "type") ?: "web",
        version = str(j, "version").orEmpty(),
        minHostVersion = str(j, "minHostVersion"),
        iconUrl = str(asMap(j["icon"]), "url"),
        entry = SpecDto.entry(j["entry"]),
        visibility = asMap(j["visibility"]).let {
            // Visibility flags and tags are read from their own nested "visibility" object.
            MiniAppVisibility(
                defaultPinned = bool(it, "defaultPinned"),
                category = str(it, "category"),
                tags = asStrings(it["tags"]),
            )
        },
        permissions = asStrings(j["permissions"]),
        policy = SpecDto.policy(j["policy"]),
        theme = SpecDto.theme(j["theme"]),
    )
}
