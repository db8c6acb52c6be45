/*
 * Serves image GETs to the WebView from a disk directory keyed by the SHA-1 of the URL, storing
 * each body with a .type sidecar that holds its MIME type. Entries less than seven days old are
 * served directly. Otherwise the image is refetched with the page's headers and cookies, written
 * through a temp file, and then served. Every fiftieth write trims the directory back under 100
 * MiB, deleting the oldest files first.
 */
package com.obrerio.android.presentation.page

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.obrerio.android.infrastructure.http.InsecureTls
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

/**
 * Disk cache for WebView image loads, served from shouldInterceptRequest. Only image GETs are
 * intercepted; everything else passes through untouched.
 */
class WebImageCache(context: Context, private val insecureTls: () -> Boolean) {
    private val dir = File(context.cacheDir, "dws-images").apply { mkdirs() }

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (request.method != "GET") return null
        val url = request.url.toString()
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        // Only requests whose Accept header declares an image are cached.
        val accept = request.requestHeaders.entries.find { it.key.equals("Accept", true) }?.value
        if (accept == null || !accept.startsWith("image/")) return null
        // The key covers only the URL, so requests that differ only in headers share one entry.
        val key = sha1(url)
        val body = File(dir, key)
        val meta = File(dir, "$key.type")
        // Age comes from the body's modification time, which is set when it was last written.
        if (body.isFile && System.currentTimeMillis() - body.lastModified() < TTL_MS) {
            return serve(body, meta)
        }
        return try {
            // A null fetch result (a non-200 response or a body over 10 MiB) falls back to any
            // cached copy, even one past its TTL.
            fetch(url, request.requestHeaders)?.let { (mime, bytes) ->
                val tmp = File(dir, "$key.tmp")
                tmp.writeBytes(bytes)
                meta.writeText(mime)
                // If renaming over an existing body fails, the old body is deleted and the rename
                // is retried.
                if (!tmp.renameTo(body)) { body.delete(); tmp.renameTo(body) }
                if (++writes % TRIM_EVERY == 0) trim()
                serve(body, meta)
            } ?: if (body.isFile) serve(body, meta) else null
        } catch (_: Exception) {
            // On failure fall back to the cached copy if there is one; otherwise let the WebView loader have it.
            if (body.isFile) serve(body, meta) else null
        }
    }

    @Volatile
    private var writes = 0

    private fun serve(body: File, meta: File): WebResourceResponse {
        val mime = runCatching { meta.readText() }.getOrDefault("image/*").substringBefore(';').trim().ifEmpty { "image/*" }
        return WebResourceResponse(
            mime, null, 200, "OK",
            mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "max-age=86400"),
            body.inputStream(),
        )
    }

    // Replays the request with the page's own headers (except Range) plus whatever CookieManager holds for the URL.
    private fun fetch(url: String, headers: Map<String, String>): Pair<String, ByteArray>? {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            if (insecureTls()) InsecureTls.apply(connection)
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            // Range is dropped so the full body is fetched and cached.
            headers.forEach { (key, value) ->
                if (!key.equals("Range", ignoreCase = true)) connection.setRequestProperty(key, value)
            }
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            // Anything other than 200, including 206 or 304, yields null.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    total += read
                    if (total > MAX_BYTES) return null // Oversized responses are not cached.
                }
                (connection.contentType ?: "image/*") to out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun trim() {
        // Only bodies are counted; .type sidecars and in-flight .tmp files are left out of the
        // total.
        val files = dir.listFiles { file -> !file.name.endsWith(".type") && !file.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        // Deletes files oldest first: with 110 MiB of bodies, files are removed until the total is
        // at most 100 MiB.
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= MAX_TOTAL_BYTES) break
            total -= file.length()
            file.delete()
            File(dir, "${file.name}.type").delete()
        }
    }

    private fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * Seven days in milliseconds, 604,800,000.
         */
        const val TTL_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_TOTAL_BYTES = 100L * 1024 * 1024
        const val MAX_BYTES = 10 * 1024 * 1024
        /**
         * Trim runs when the write counter reaches a multiple of 50.
         */
        const val TRIM_EVERY = 50
    }
}
