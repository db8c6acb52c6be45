/*
 * Describes an account by its uid, with an optional name, avatar URL and suspending assertion
 * provider.
 */
package com.obrerio.android.domain.identity

data class AccountInfo(
    val uid: String,
    val accountName: String? = null,
    val avatarUrl: String? = null,
    val assertionProvider: (suspend () -> String?)? = null,
)
