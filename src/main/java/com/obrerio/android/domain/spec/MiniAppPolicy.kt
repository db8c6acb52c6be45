/*
 * Holds per-app navigation and download permissions, all denied and with no allowed domains by
 * default.
 */
package com.obrerio.android.domain.spec

data class MiniAppPolicy(
    val allowedDomains: List<String> = emptyList(),
    val allowExternalNavigation: Boolean = false,
    val allowFileDownload: Boolean = false,
)
