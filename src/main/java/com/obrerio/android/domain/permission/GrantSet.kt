package com.obrerio.android.domain.permission

/**
 * The effective grant: the app's granted permission names. Intrinsic APIs bypass the
 * grant gate.
 *
 * A grant of `*` allows every API; a trailing `.*` allows every API that starts with the
 * prefix before the `*` (`files.*` allows `files.pick`).
 */
class GrantSet(grants: Iterable<String>) {
    val names: List<String> = grants.toList()

    fun allows(api: String): Boolean {
        // Intrinsic APIs pass before any grant is checked, so they pass even under NONE.
        if (api in INTRINSIC_APIS) return true
        return names.any { g ->
            when {
                g == "*" -> true
                g == api -> true
                // dropLast(1) keeps the dot: `files.*` allows `files.pick` but not `files` or
                // `filesx.pick`.
                g.endsWith(".*") -> api.startsWith(g.dropLast(1))
                else -> false
            }
        }
    }

    companion object {
        val NONE = GrantSet(emptyList())
    }
}
