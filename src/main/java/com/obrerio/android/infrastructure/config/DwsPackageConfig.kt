/*
 * Turns the parsed per-package JSON map into an immutable config. fromJson rejects any
 * schemaVersion other than 1 and requires superappId, packageName and an absolute backendUrl,
 * throwing when one is missing. Other fields fall back to defaults, for example packageKind
 * defaults to "Production". Both URLs are rebuilt so their path ends with a slash. A bad
 * backendUrl throws, but an unusable apiBaseUrl becomes null without an error.
 */
package com.obrerio.android.infrastructure.config

import com.obrerio.android.infrastructure.json.int_
import com.obrerio.android.infrastructure.json.str
import java.net.URI

/**
 * The per-package config file downloaded from the DWS console.
 */
data class DwsPackageConfig(
    val superappId: String,
    val superappName: String,
    val scheme: String?,
    val platform: String,
    /** App package name. */
    val packageName: String,
    val packageKind: String,
    /** Normalized to end with a slash by [fromJson]. */
    val backendUrl: URI,
    val clientId: String? = null,
    val clientSecret: String? = null,
    /** Optional http(s) base URL, normalized to end with a slash by [fromJson]. */
    val apiBaseUrl: URI? = null,
) {
    fun isProduction(): Boolean = packageKind == "Production"
    /**
     * True only when clientId and clientSecret are both non-empty; fromJson already turns empty
     * strings into null.
     */
    val hasCredential: Boolean
        get() = !clientId.isNullOrEmpty() && !clientSecret.isNullOrEmpty()

    companion object {
        fun fromJson(j: Map<String, Any?>): DwsPackageConfig {
            // A missing schemaVersion counts as 0, so it is rejected just like any other
            // unsupported number.
            val schema = j.int_("schemaVersion") ?: 0
            if (schema != 1) {
                throw IllegalArgumentException(
                    "Unsupported config schemaVersion $schema; download the file again from the console.",
                )
            }
            val backendSpec = j.str("backendUrl") ?: error("backendUrl is missing")
            val backend = URI(backendSpec)
            require(backend.scheme != null && !backend.host.isNullOrEmpty()) { "backendUrl must be an absolute URL." }
            val backendNorm = if (backend.path.endsWith("/")) backend
            else URI(backend.scheme, backend.authority, backend.path + "/", null, null)

            return DwsPackageConfig(
                superappId = j.str("superappId") ?: error("superappId is missing"),
                superappName = j.str("superappName") ?: "",
                scheme = j.str("scheme"),
                platform = j.str("platform") ?: "",
                packageName = j.str("packageName") ?: error("packageName is missing"),
                packageKind = j.str("packageKind") ?: "Production",
                backendUrl = backendNorm,
                clientId = j.str("clientId")?.ifEmpty { null },
                clientSecret = j.str("clientSecret")?.ifEmpty { null },
                apiBaseUrl = optionalUrl(j.str("apiBaseUrl")),
            )
        }

        private fun optionalUrl(raw: String?): URI? {
            // Null, empty or whitespace-only input yields null rather than an error.
            val trimmed = raw?.trim()?.ifEmpty { null } ?: return null
            // A string that cannot be parsed as a URI is turned into null instead of being thrown.
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrEmpty()) return null
            return if (uri.path.endsWith("/")) uri
            else URI(uri.scheme, uri.authority, uri.path + "/", null, null)
        }
    }
}
