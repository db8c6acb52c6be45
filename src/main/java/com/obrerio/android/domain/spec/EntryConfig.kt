/*
 * Describes where a mini app loads from: a bundled asset path or a remote URL.
 */
package com.obrerio.android.domain.spec

data class EntryConfig(
    val mode: EntryMode = EntryMode.LOCAL,
    val url: String? = null,
    val assetPath: String = "index.html",
) {
    val isRemote: Boolean get() = mode == EntryMode.REMOTE
}
