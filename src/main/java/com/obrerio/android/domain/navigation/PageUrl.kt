/*
 * Parses app-relative page paths into a route plus a decoded query map, and renders them back.
 * parse drops leading slashes, then rejects blank input, anything containing "://", and routes
 * with empty, "." or ".." segments. toString re-encodes with URLEncoder, so a round trip may
 * change the encoding: a decoded space comes back as "+".
 */
package com.obrerio.android.domain.navigation

import com.obrerio.android.domain.shared.DomainException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * app 页面 url — `pages/path[?query]`, always app-relative and never cross-app.
 * Query parameters ride along on the page.
 */
data class PageUrl(
    val route: String,
    val query: Map<String, String> = emptyMap(),
) {
    override fun toString(): String = if (query.isEmpty()) route else {
        val qs = query.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        "$route?$qs"
    }

    companion object {
        fun parse(url: String): PageUrl {
            val trimmed = url.trim()
            if (trimmed.isEmpty()) throw DomainException("INVALID_URL", "Page url is empty.")
            if ("://" in trimmed) {
                throw DomainException("INVALID_URL", "Page url must be an app page path, not \"$trimmed\".")
            }
            val q = trimmed.indexOf('?')
            val rawRoute = (if (q < 0) trimmed else trimmed.substring(0, q)).trimStart('/')
            // A trailing or doubled slash yields an empty segment, so "pages/a/" and "pages//a"
            // are both rejected.
            if (rawRoute.isEmpty() || rawRoute.split('/').any { it.isEmpty() || it == "." || it == ".." }) {
                throw DomainException("INVALID_URL", "Invalid page path \"$rawRoute\".")
            }
            val query = if (q < 0) emptyMap() else splitQuery(trimmed.substring(q + 1))
            return PageUrl(rawRoute, query)
        }

        /**
         * With duplicate keys, associate keeps the last pair, so "a=1&a=2" gives a=2. A pair
         * without "=" maps its key to an empty value.
         */
        fun splitQuery(query: String): Map<String, String> =
            query.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val eq = pair.indexOf('=')
                val key = if (eq < 0) pair else pair.substring(0, eq)
                val value = if (eq < 0) "" else pair.substring(eq + 1)
                dec(key) to dec(value)
            }

        /**
         * A malformed percent escape such as "%zz" makes URLDecoder throw
         * IllegalArgumentException, not DomainException.
         */
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
