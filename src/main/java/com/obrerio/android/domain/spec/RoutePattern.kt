/*
 * Matches slash-separated routes against a fixed pattern whose `:name` segments capture decoded
 * values.
 */
package com.obrerio.android.domain.spec

import java.net.URLDecoder

/**
 * 自身路由规则：`:name` 段捕获成参数。pattern 与 route 都按段数相等 + 字面量匹配。
 */
class RoutePattern(val pattern: String) {
    /**
     * Parsed once, so each match call only splits the route.
     */
    private val segments = split(pattern)

    /** 返回参数字典 `[name: value]`（值经 URL 解码），未匹配返回 null。 */
    fun match(route: String): Map<String, String>? {
        val got = split(route)
        if (got.size != segments.size) return null
        val out = mutableMapOf<String, String>()
        for (i in got.indices) {
            val p = segments[i]
            // A lone ":" segment is compared literally. E.g. pattern /user/:id with route
            // /user/a%20b yields {id=a b}; a repeated name keeps the last value.
            if (p.startsWith(":") && p.length > 1) {
                out[p.substring(1)] = URLDecoder.decode(got[i], "UTF-8")
            } else if (p != got[i]) {
                return null
            }
        }
        return out
    }

    private companion object {
        /**
         * Empty pieces are dropped, so leading, trailing and doubled slashes are ignored: "//a/b/"
         * splits like "a/b".
         */
        fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
