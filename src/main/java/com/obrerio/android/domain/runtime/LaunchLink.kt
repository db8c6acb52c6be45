package com.obrerio.android.domain.runtime

import com.obrerio.android.domain.catalog.AppVerType
import com.obrerio.android.domain.navigation.PageUrl
import java.net.URI

/**
 * 小程序启动 open Link 的解析。认得两种形式：
 *
 *  - 自定义 scheme：host 为 open（scheme 不是 http/https），
 *      {scheme}://open?appId=..&path=..&params=..&verType=..&ticket=..
 *  - https 形式：host 在 linkHosts 中，路径最后一段为 open，
 *      https://{host}/.../open?appId=..
 */
object LaunchLink {

    /**
     * 解析一条 open Link。不是 open URL、形式不认得或参数不合法时返回 null。
     * 自定义 scheme 形式在给了非空 [expectedScheme] 时必须与之完全一致（大小写敏感）；
     * https 形式靠 host 白名单 [linkHosts] 门控。
     */
    fun parse(
        link: String,
        expectedScheme: String? = null,
        linkHosts: List<String> = emptyList(),
    ): Pair<String, MiniStartOptions>? {
        // A malformed link makes URI throw, and that surfaces as null rather than an error.
        val uri = try {
            URI(link)
        } catch (e: Exception) {
            return null
        }
        val scheme = uri.scheme ?: return null
        val hostLower = uri.host?.lowercase()
        // The host matches case-insensitively. http and https are excluded so a web URL whose host
        // is "open" is never taken as a custom link.
        val isCustom = hostLower == "open" && scheme != "https" && scheme != "http"
        // Empty pieces are dropped, so "/a/open/" still ends in "open".
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        // linkHosts entries must be lowercase, because the host is lowercased before lookup.
        val isUniversal = scheme == "https" &&
            hostLower != null && hostLower in linkHosts &&
            segments.lastOrNull() == "open"
        if (!isCustom && !isUniversal) return null
        // 自定义 scheme 在有预设时必须命中预设；预设为空时不限制。
        if (isCustom && !expectedScheme.isNullOrEmpty() && scheme != expectedScheme) return null

        val q = PageUrl.splitQuery(uri.rawQuery.orEmpty())
        val appId = q["appId"]?.ifEmpty { null } ?: return null
        // A missing or non-numeric verType falls back to 0.
        val verType = q["verType"]?.toIntOrNull() ?: AppVerType.ONLINE
        if (verType !in AppVerType.ONLINE..AppVerType.EXPERIENCE) return null   // 只接受 0..3
        return appId to MiniStartOptions(
            entryPath = q["path"],
            params = q["params"],
            verType = verType,
            previewTicket = q["ticket"],
        )
    }
}
