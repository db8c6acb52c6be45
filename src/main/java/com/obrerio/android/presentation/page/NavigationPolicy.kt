/*
 * Decides which URLs keep navigating inside the page and which origins may use the message
 * channel, based on the launch manifest and the local origin.
 */
package com.obrerio.android.presentation.page

import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.permission.DomainAllowlist
import java.net.URI

class NavigationPolicy(
    private val manifest: LaunchManifest,
    private val localOrigin: String?,
) {
    private val domains = DomainAllowlist(manifest.policy.allowedDomains)
    /**
     * A missing or unparseable entry URL leaves entryHost and entryOrigin null, so only the
     * allowlist applies.
     */
    private val entry = manifest.entry.url?.let { runCatching { URI(it) }.getOrNull() }
    private val entryHost = entry?.host
    private val entryOrigin = entry?.takeIf { it.scheme != null && it.authority != null }
        ?.let { "${it.scheme}://${it.authority}" }

    fun isWebUrl(url: String): Boolean = url.startsWith("https://") || url.startsWith("http://")

    fun stays(url: String): Boolean {
        if (url.startsWith("about:")) return true
        if (!manifest.isRemote) return localOrigin != null && url.startsWith("$localOrigin/")
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return DomainAllowlist.isSecureOrLoopback(uri.scheme, uri.host) &&
            (domains.allows(uri.host) || uri.host == entryHost)
    }

    fun channelOrigins(): Set<String> {
        if (!manifest.isRemote) return setOfNotNull(localOrigin)
        // The set merges duplicates, such as an allowed domain that equals the entry host.
        return manifest.policy.allowedDomains.map { "https://$it" }
            .plus(listOfNotNull(entryHost?.let { "https://$it" }, entryOrigin)).toSet()
    }
}
