package com.obrerio.android.infrastructure.http

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * [HttpTransport] over HttpURLConnection. The response body is capped at [maxBytes] (the default
 * leaves room for 64 MiB packages); [allowHttpDebug] (debug builds) also trusts any TLS certificate.
 */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 20_000,
    private val readTimeoutMs: Int = 60_000,
    private val maxBytes: Long = 128L * 1024 * 1024,
    private val allowHttpDebug: Boolean = false,
) : HttpTransport {

    override fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            if (allowHttpDebug) InsecureTls.apply(conn)
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = method
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            val input = if (status >= 400) conn.errorStream else conn.inputStream
            val bytes = input?.use { readBounded(it, maxBytes) } ?: ByteArray(0)
            val out = LinkedHashMap<String, String>()
            for ((key, values) in conn.headerFields) {
                if (key != null) out[key.lowercase()] = values.joinToString(",")
            }
            return HttpResponse(status, out, bytes)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Reads [input] fully; throws IOException once more than [maxBytes] arrive. */
        fun readBounded(input: InputStream, maxBytes: Long): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > maxBytes) throw IOException("Response exceeds $maxBytes bytes.")
                out.write(buffer, 0, read)
            }
            return out.toByteArray()
        }
    }
}
