package com.valmerix.ops.features.office.application

/**
 * The allowlist for mini-app gateway request paths, and the check that an
 * app id belongs to a first-party office mini-app.
 */
object OfficePathPolicy {
    /** The first-party app id namespace. */
    const val FIRST_PARTY_PREFIX = "dws.office."

    // A first segment of letters, digits, `_`, `-`, further `/`-separated
    // segments that may also contain `.`, and an optional query string
    // (letters, digits, `_`, `.`, `=`, `&`, `%`, `-`).
    private val SAFE = Regex("^[A-Za-z0-9_-]+(/[A-Za-z0-9_.-]+)*(\\?[A-Za-z0-9_.=&%-]*)?$")

    /** True iff the gateway [path] is a non-escaping, well-formed relative path. */
    fun isAllowed(path: String): Boolean =
        SAFE.matches(path) && !path.contains("..") // no plain path traversal

    /** True iff [appId] is a first-party office mini-app. */
    fun isFirstParty(appId: String): Boolean = appId.startsWith(FIRST_PARTY_PREFIX)
}
