/*
 * Maps a launch manifest between its decoded JSON map and LaunchManifest, in both directions.
 * fromJson reads each top-level key through the shared json helpers and substitutes a default
 * wherever a helper yields null. It hands the nested entry, policy, routing, theme and
 * permissionReasons blocks to SpecDto. toJson writes the same nineteen keys back through SpecDto's
 * serializers, keeping nullable fields as explicit null values rather than dropping them.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.domain.catalog.AppVerType
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.infrastructure.json.asStrings
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.int_
import com.obrerio.android.infrastructure.json.long_
import com.obrerio.android.infrastructure.json.str

/**
 * [LaunchManifest] 的 wire 形态：清单要素加构建序号、包下载、最低宿主版本、权限说明、子应用等字段。
 */
object ManifestDto {
    /**
     * Only appId is required, and its absence throws IllegalArgumentException. Other gaps get
     * defaults: name and version become empty strings, while buildNumber, packageSizeBytes and
     * minHostBuild become zero. verType becomes AppVerType.ONLINE and type becomes "web". The hash
     * is lowercased, so "AB12" is stored as "ab12" and toJson writes it back that way.
     */
    fun fromJson(j: Map<String, Any?>): LaunchManifest = LaunchManifest(
        appId = str(j, "appId") ?: throw IllegalArgumentException("appId is missing"),
        name = str(j, "name").orEmpty(),
        version = str(j, "version").orEmpty(),
        buildNumber = int_(j, "buildNumber") ?: 0,
        verType = int_(j, "verType") ?: AppVerType.ONLINE,
        type = str(j, "type") ?: "web",
        entry = SpecDto.entry(j["entry"]),
        packageUrl = str(j, "packageUrl"),
        packageSha256 = str(j, "packageSha256")?.lowercase(),
        packageSizeBytes = long_(j, "packageSizeBytes") ?: 0L,
        minHostBuild = int_(j, "minHostBuild") ?: 0,
        minHostVersion = str(j, "minHostVersion"),
        permissions = asStrings(j["permissions"]),
        policy = SpecDto.policy(j["policy"]),
        routing = SpecDto.routing(j["routing"]),
        theme = SpecDto.theme(j["theme"]),
        permissionReasons = SpecDto.reasons(j["permissionReasons"]),
        children = asStrings(j["children"]),
        onlyViaParent = bool(j, "onlyViaParent"),
    )

    /** [LaunchManifest] 转 wire JSON（保持字段顺序）。 */
    fun toJson(m: LaunchManifest): Map<String, Any?> = linkedMapOf(
        "appId" to m.appId,
        "name" to m.name,
        "version" to m.version,
        "buildNumber" to m.buildNumber,
        "verType" to m.verType,
        "type" to m.type,
        "entry" to SpecDto.entryJson(m.entry),
        "packageUrl" to m.packageUrl,
        "packageSha256" to m.packageSha256,
        "packageSizeBytes" to m.packageSizeBytes,
        "minHostBuild" to m.minHostBuild,
        "minHostVersion" to m.minHostVersion,
        "permissions" to m.permissions,
        "policy" to SpecDto.policyJson(m.policy),
        "routing" to SpecDto.routingJson(m.routing),
        "theme" to SpecDto.themeJson(m.theme),
        "permissionReasons" to m.permissionReasons,
        "children" to m.children,
        "onlyViaParent" to m.onlyViaParent,
    )
}
