/*
 * Each block has a parser that normalizes an untyped value with asMap and then reads keys with
 * defaults. Every block except permission reasons also has a matching *Json function that writes
 * the same keys back. For reasons, {"camera": " scan ", "mic": 3, "gps": " "} becomes {"camera":
 * "scan"}.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.domain.spec.EntryConfig
import com.obrerio.android.domain.spec.EntryMode
import com.obrerio.android.domain.spec.MiniAppPolicy
import com.obrerio.android.domain.spec.MiniAppTheme
import com.obrerio.android.domain.spec.RoutingConfig
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.asStrings
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.str

/* 共享的清单子块（entry/policy/routing/theme）解析/序列化，ManifestDto 与 MiniAppListingDto
   共用此处，保证同一字段解析一致。 */
internal object SpecDto {
    /**
     * A missing assetPath falls back to "index.html", and leading slashes are stripped, so
     * "/dist/index.html" becomes "dist/index.html". A null mode string is still passed to
     * EntryMode.parse.
     */
    fun entry(j: Any?): EntryConfig {
        val o = asMap(j)
        return EntryConfig(
            mode = EntryMode.parse(str(o, "mode")),
            url = str(o, "url"),
            assetPath = str(o, "assetPath")?.trimStart('/') ?: "index.html",
        )
    }

    /**
     * The mode is written as the lowercase enum constant name. assetPath is written in its already
     * stripped form, so a parse-and-write round trip leaves it unchanged.
     */
    fun entryJson(e: EntryConfig): Map<String, String?> =
        mapOf("mode" to e.mode.name.lowercase(), "url" to e.url, "assetPath" to e.assetPath)

    /**
     * Both flags go through bool and the domain list through asStrings, whether or not a policy
     * block was present.
     */
    fun policy(j: Any?): MiniAppPolicy {
        val o = asMap(j)
        return MiniAppPolicy(
            allowedDomains = asStrings(o["allowedDomains"]),
            allowExternalNavigation = bool(o, "allowExternalNavigation"),
            allowFileDownload = bool(o, "allowFileDownload"),
        )
    }

    fun policyJson(p: MiniAppPolicy): Map<String, Any?> = mapOf(
        "allowedDomains" to p.allowedDomains,
        "allowExternalNavigation" to p.allowExternalNavigation,
        "allowFileDownload" to p.allowFileDownload,
    )

    /**
     * A missing basePath defaults to "/".
     */
    fun routing(j: Any?): RoutingConfig {
        val o = asMap(j)
        return RoutingConfig(
            basePath = str(o, "basePath") ?: "/",
            deepLinkPatterns = asStrings(o["deepLinkPatterns"]),
        )
    }

    /**
     * Null values stay in the map as null entries rather than being omitted, as in themeJson.
     */
    fun routingJson(r: RoutingConfig): Map<String, Any?> =
        mapOf("basePath" to r.basePath, "deepLinkPatterns" to r.deepLinkPatterns)

    fun theme(j: Any?): MiniAppTheme {
        val o = asMap(j)
        return MiniAppTheme(
            navBarColor = str(o, "navBarColor"),
            navBarStyle = str(o, "navBarStyle"),
        )
    }

    fun themeJson(t: MiniAppTheme): Map<String, String?> =
        mapOf("navBarColor" to t.navBarColor, "navBarStyle" to t.navBarStyle)

    /** 仅保留值为非空白字符串的条目，值去除首尾空白。 */
    fun reasons(j: Any?): Map<String, String> =
        asMap(j).entries.mapNotNull { (k, v) -> (v as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
}
