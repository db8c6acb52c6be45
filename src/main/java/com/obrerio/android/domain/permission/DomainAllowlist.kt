/*
 * Checks hosts against lowercased exact or `*.` suffix patterns, and accepts a scheme only when it
 * is https, or http to a loopback host.
 */
package com.obrerio.android.domain.permission

class DomainAllowlist(patterns: Iterable<String>) {
    private val patterns: List<String> = patterns.map { it.lowercase() }

    /** A `*.` pattern matches any host ending in the suffix after the `*`; others match exactly. */
    fun allows(host: String?): Boolean {
        val h = host?.lowercase().orEmpty()
        if (h.isEmpty()) return false
        // `*.example.com` keeps `.example.com`, so `a.example.com` matches but bare `example.com`
        // does not.
        return patterns.any { p -> if (p.startsWith("*.")) h.endsWith(p.substring(1)) else h == p }
    }

    companion object {
        fun isLoopback(host: String?): Boolean =
            host?.lowercase() in setOf("localhost", "127.0.0.1")

        /**
         * Scheme is compared case-sensitively, unlike host.
         */
        fun isSecureOrLoopback(scheme: String?, host: String?): Boolean =
            scheme == "https" || (scheme == "http" && isLoopback(host))
    }
}
