package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** `files` preview. HTTPS URLs are passed through; other paths are resolved to the app's files. */
class MediaApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) = with(host) {
        register("files.preview") { args ->
            val urls = args.list("urls").map { it.toString() }
            if (urls.isEmpty()) throw DwsBridgeException.invalid("urls must not be empty.")
            val resolved = urls.map { url ->
                if (url.startsWith("https://")) url
                else c.paths.toAbsolute(c.accountKey, c.app.appId, url)?.path
                    ?: throw DwsBridgeException.invalid("Unsupported image path: $url")
            }
            // The empty check above keeps this range valid, since an empty list would give 0..-1.
            // With 3 URLs, a current of 7 becomes 2 and -1 becomes 0.
            c.ui.previewImages(resolved, (args.optInt("current") ?: 0).coerceIn(0, resolved.size - 1))
            null
        }
    }
}
