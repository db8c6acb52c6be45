/*
 * Holds the launch config the platform sends for one mini app and builds its page URL in remote
 * mode. remoteUri starts from entry.url, adds a routed sub-path unless the route is "index", then
 * merges encoded query pairs into the URL.
 */
package com.obrerio.android.domain.distribution

import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.spec.EntryConfig
import com.obrerio.android.domain.spec.MiniAppPolicy
import com.obrerio.android.domain.spec.MiniAppTheme
import com.obrerio.android.domain.spec.RoutingConfig
import java.net.URI
import java.net.URLEncoder

/**
 * 平台下发的开屏配置：描述「加载哪个版本、入口在哪、声明什么权限」。
 * 远程模式下 entry.url 给整页直载 URL。
 */
data class LaunchManifest(
    val appId: String,
    val name: String,
    val version: String,
    val buildNumber: Int,
    val verType: Int,
    val type: String = "web",
    val entry: EntryConfig = EntryConfig(),
    val packageUrl: String? = null,
    val packageSha256: String? = null,
    val packageSizeBytes: Long = 0,
    val minHostBuild: Int = 0,
    val minHostVersion: String? = null,
    val permissions: List<String> = emptyList(),
    /** 小应用策略配置。 */
    val policy: MiniAppPolicy = MiniAppPolicy(),
    /** H5 内部子页路由配置。 */
    val routing: RoutingConfig = RoutingConfig(),
    /** 主题配置。 */
    val theme: MiniAppTheme = MiniAppTheme(),
    val permissionReasons: Map<String, String> = emptyMap(),
    /** 父应用声明的子小应用 appId。 */
    val children: List<String> = emptyList(),
    /** 子应用只能经父应用打开。 */
    val onlyViaParent: Boolean = false,
) {
    /** 是否远程模式（以 entry 判断） */
    val isRemote: Boolean get() = entry.isRemote

    /** 远程模式 H5 URL：entry.url + routing 子页。route="index" 给基页；否则 basePath + route。 */
    fun remoteUri(route: String, query: Map<String, String>): String {
        // Throws when entry.url is null, so call only when isRemote holds.
        var uri = URI(entry.url!!)
        if (route != "index") {
            val base = routing.basePath.trim('/')
            // Without a trailing slash, resolve replaces the last segment: path "/app" with route
            // "detail" would give "/detail", not "/app/detail".
            if (!uri.path.endsWith("/")) {
                uri = URI(uri.scheme, uri.authority, uri.path + "/", null, null)
            }
            // An empty basePath is skipped so no "//" appears; basePath "/sub/" and route "detail"
            // give "sub/detail", resolved to "/app/sub/detail".
            val seg = listOfNotNull(base.ifEmpty { null }, route).joinToString("/")
            uri = uri.resolve(seg)
        }
        if (query.isEmpty()) return uri.toString()
        val qs = query.entries.joinToString("&") { (key, value) -> enc(key) + "=" + enc(value) }
        // The old query survives only for route "index"; rebuilding and resolve drop it otherwise.
        // Duplicate keys are kept.
        val merged = listOfNotNull(uri.rawQuery?.takeIf { it.isNotEmpty() }, qs).joinToString("&")
        // Cut from the raw form so nothing is encoded twice; any fragment is dropped.
        return uri.toString().substringBefore('#').substringBefore('?') + "?" + merged
    }

    /** 转为 [AppInfo]（含 version/name） */
    fun toAppInfo(): AppInfo = AppInfo(appId, verType, version, name)

    /**
     * URLEncoder writes spaces as "+"; a literal "+" is already "%2B", so only spaces become
     * "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
