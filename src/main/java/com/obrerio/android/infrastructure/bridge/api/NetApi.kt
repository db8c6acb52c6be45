/*
 * Gives mini-app pages HTTP requests, network status and file download and upload by registering
 * handlers on a DwsBridgeHost. Every outbound URL first passes checkedUrl, and only then does
 * HttpFiles or UrlConnectionTransport move any bytes. The one-shot and streaming forms of
 * files.download share the suspend download routine; the streaming form adds progress events, an
 * optional background session and cancellation. The debug setting lets plain http through and is
 * passed as insecureTls to downloads and uploads.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.permission.DomainAllowlist
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import com.obrerio.android.infrastructure.http.UrlConnectionTransport
import com.obrerio.android.infrastructure.json.Json
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * `net` API family plus `files.download` / `files.upload`.
 * Errors are surfaced as rejections via [DwsBridgeException].
 */
class NetApi(private val c: PageContext) : ApiGroup {

    /**
     * Both a plain and a streaming handler are registered under the name files.download.
     */
    override fun install(host: DwsBridgeHost) {
        // ---- net ------------------------------------------------------------
        host.register("net.request") { call ->
            val url = checkedUrl(call.string("url"))
            // A missing method means GET, and uppercasing lets "post" match METHODS.
            val method = (call.optString("method") ?: "GET").uppercase()
            if (method !in METHODS) throw DwsBridgeException.invalid("Unsupported method $method.")
            // The map returned here must be writable, because a JSON default content-type may be
            // added to it below.
            val headers = HttpFiles.filteredHeaders(call.params["header"])
            // data → body: with GET/HEAD a Map becomes the query string;
            // otherwise a String is sent as-is and anything else is
            // serialized to JSON (content-type defaults to application/json).
            var requestUrl = url.toString()
            val body: ByteArray? = if (method != "GET" && method != "HEAD") when (val data = call.params["data"]) {
                null -> null
                is String -> data.toByteArray()
                else -> {
                    if (!headers.containsKey("content-type")) headers["content-type"] = "application/json"
                    Json.stringify(data).toByteArray()
                }
            } else {
                val q = call.params["data"] as? Map<*, *>
                if (!q.isNullOrEmpty()) {
                    val query = q.entries.joinToString("&") { "${enc(it.key.toString())}=${enc(it.value.toString())}" }
                    requestUrl += (if (requestUrl.contains('?')) "&" else "?") + query
                }
                null
            }
            // The same value serves as the connect and the read timeout. For example, 500 becomes
            // 1000 and 300000 becomes 120000.
            val timeout = (call.optInt("timeoutMs") ?: 60000).coerceIn(1000, 120000)
            // A new transport is built for each request, and the response is capped at
            // MAX_RESPONSE_BYTES.
            val res = HttpFiles.call {
                UrlConnectionTransport(
                    connectTimeoutMs = timeout, readTimeoutMs = timeout,
                    maxBytes = HttpFiles.MAX_RESPONSE_BYTES,
                    allowHttpDebug = c.services.settings.debug,
                ).send(method, requestUrl, headers, body)
            }
            mapOf(
                "statusCode" to res.status,
                "header" to res.headers,
                "data" to HttpFiles.decodeBody(res, call.optString("responseType")),
            )
        }
        host.register("net.status") { c.device.networkStatus() }
        // The device's watcher receives emit directly, and whatever it returns serves as this
        // stream's handle.
        host.registerStream("net.watchStatus") { _, emit -> c.device.watchNetwork(emit) }

        // ---- files ----------------------------------------------------------
        host.register("files.download") { call -> download(call.params, null).wire }
        host.registerStream("files.download") { call, emit ->
            val p = call.params
            val background = call.optBool("background") == true
            // This is cleared only when the page unsubscribes from a background download after the
            // host is disposed, so the job keeps running but stops emitting.
            val emitOn = AtomicBoolean(true)
            // The session label comes from nameOf, which uses a non-blank fileName or else the
            // last URL path segment.
            val session = if (background) c.ui.backgroundDownload(nameOf(p)) else null
            // The job runs in its own scope, not tied to the host, so only the unsubscribe lambda
            // below cancels it.
            val job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // Every computed step is at least 0, so -2 guarantees that the first callback
                // emits.
                var lastStep = -2L
                var saved: Saved? = null
                val final = try {
                    saved = download(p) { received, total ->
                        if (!isActive) throw IOException("Cancelled.")
                        // Percentage steps; with an unknown total, a step every 256 KiB received.
                        val progress = if (total > 0) received * 100 / total else -1L
                        // For example, 250000 of 1000000 bytes gives progress 25 and step 25. With
                        // an unknown total, 600 KiB received gives progress -1 and step 2.
                        val step = if (progress >= 0) progress else received / (256 * 1024)
                        if (step != lastStep) {
                            lastStep = step
                            // When the total is unknown, the session receives -1.
                            session?.progress(progress.toInt())
                            if (emitOn.get()) emit(
                                mapOf("progress" to progress, "receivedBytes" to received, "totalBytes" to total)
                            )
                        }
                    }
                    // An HTTP error status still reaches this point and reports done; only the
                    // statusCode field shows it.
                    saved.wire + ("done" to true)
                } catch (e: DwsBridgeException) {
                    // A bridge error becomes the final event's payload instead of failing the job.
                    mapOf("error" to e.toWire())
                }
                // Only a download with a non-error HTTP status counts as finished.
                val done = saved?.takeIf { it.status < 400 }
                // Notification is requested only for a finished download whose job is still
                // active, when the page has stopped listening or the app is not on screen. Without
                // a session, notified is false.
                val notified = session?.finish(
                    done?.file,
                    done != null && isActive && (!emitOn.get() || !c.ui.isAppOnScreen()),
                ) ?: false
                // The final event carries the notified flag and is emitted only if the job is
                // active and the page is still listening.
                if (isActive && emitOn.get()) emit(final + ("notified" to notified))
            }
            // A cancelled or failed job still releases the session.
            job.invokeOnCompletion { if (it != null) session?.finish(null, false) }
            // For a background download whose host is already disposed, unsubscribing only mutes
            // events so the session can complete. Every other case cancels the job.
            val unsubscribe = {
                if (background && host.isDisposed) emitOn.set(false) else job.cancel()
            }
            unsubscribe
        }
        host.register("files.upload") { call ->
            val url = checkedUrl(call.string("url"))
            // Either a files array of maps is used, or the top-level name and filePath describe a
            // single part. A blank fileName falls back to the local file's name.
            val files = (call.params["files"] as? List<*>)?.map {
                val part = it as? Map<*, *> ?: throw DwsBridgeException.invalid("files must be [{ name, filePath }].")
                Triple(
                    (part["name"] ?: "").toString(),
                    (part["filePath"] ?: "").toString(),
                    (part["fileName"] as? String)?.takeIf { name -> name.isNotBlank() },
                )
            } ?: listOf(Triple(call.string("name"), call.string("filePath"), null))
            if (files.isEmpty()) throw DwsBridgeException.invalid("files is empty.")
            val parts = files.map { (name, path, fileName) ->
                val f = c.paths.toAbsolute(c.accountKey, c.app.appId, path)
                // An empty part name is also rejected under the filePath message.
                if (name.isEmpty() || f == null || !f.isFile)
                    throw DwsBridgeException.invalid("filePath does not exist: $path")
                HttpFiles.UploadPart(name, f, fileName ?: f.name)
            }
            // Each formData value is sent as its toString form.
            val formData = (call.optMap("formData") ?: emptyMap()).mapValues { it.value.toString() }
            val res = HttpFiles.call {
                HttpFiles.upload(
                    url.toString(), HttpFiles.filteredHeaders(call.params["header"]),
                    formData, parts, insecureTls = c.services.settings.debug,
                )
            }
            // data is decoded without a responseType.
            mapOf(
                "statusCode" to res.status,
                "header" to res.headers,
                "data" to HttpFiles.decodeBody(res, null),
            )
        }
    }

    /**
     * A malformed URL yields an empty name instead of throwing.
     */
    private fun nameOf(p: Map<String, Any?>): String = (p["fileName"] as? String)?.takeIf { it.isNotBlank() }
        ?: runCatching { URI(p["url"] as? String ?: "").path.substringAfterLast('/') }.getOrDefault("")

    /** Result of a download: the staged file, the HTTP status and the bridge-facing result map. */
    class Saved(val file: File, val status: Int, val wire: Map<String, Any?>)

    /**
     * The one-shot handler passes null for onProgress.
     */
    internal suspend fun download(p: Map<String, Any?>, onProgress: ((Long, Long) -> Unit)?): Saved {
        // The policy check runs before the URL is even parsed.
        if (!c.manifest.policy.allowFileDownload)
            throw DwsBridgeException("ERR_PERMISSION_DENIED", "policy.allowFileDownload is off for this mini-app.")
        val url = checkedUrl(p["url"] as? String ?: throw DwsBridgeException.invalid("url is required."))
        val named = p["fileName"] as? String
        // Only a file name with an extension is honored.
        val fileName = if (named != null && named.contains('.')) named else url.path.substringAfterLast('/')
        // Server-side page extensions carry no file type:
        // staged without an extension, named by signature.
        val rawExt = fileName.substringAfterLast('.', "")
        val ext = if (rawExt.lowercase() in SERVER_PAGES) "" else rawExt
        val temp = c.paths.newTempFile(c.accountKey, c.app.appId, ext)
        var r = HttpFiles.call {
            HttpFiles.download(
                url.toString(), HttpFiles.filteredHeaders(p["header"]), temp,
                insecureTls = c.services.settings.debug, onProgress = onProgress,
            )
        }
        var file = temp
        // Only successful downloads staged without an extension are renamed. If renameTo fails,
        // the file keeps its temp path.
        if (ext.isEmpty() && r.status < 400) {
            // No usable extension: derive one from the file signature.
            val sig = HttpFiles.extensionOf(temp, r).filter { it.isLetterOrDigit() }
            if (sig.isNotEmpty()) {
                val renamed = File("${temp.path}.$sig")
                if (temp.renameTo(renamed)) file = renamed
            }
        }
        // The filePath field is the page-facing form of the local file's path.
        return Saved(
            file, r.status,
            mapOf(
                "filePath" to c.paths.toDwsPath(c.accountKey, c.app.appId, file),
                "sizeBytes" to r.size,
                "statusCode" to r.status,
            ),
        )
    }

    private fun checkedUrl(raw: String): URI {
        val url = try { URI(raw) } catch (_: Throwable) { null }
        if (url == null || url.scheme == null || url.host.isNullOrEmpty())
            throw DwsBridgeException.invalid("Invalid url.")
        // Plain http passes only when the debug setting is on; every other scheme is refused.
        if (url.scheme != "https" && (url.scheme != "http" || !c.services.settings.debug))
            throw DwsBridgeException("ERR_DOMAIN_NOT_ALLOWED", "Only https URLs are allowed.")
        // The check matches the URL host against the manifest's allowedDomains.
        if (!DomainAllowlist(c.manifest.policy.allowedDomains).allows(url.host!!))
            throw DwsBridgeException("ERR_DOMAIN_NOT_ALLOWED",
                "${url.host} is not in this mini-app's allowlist.")
        return url
    }

    private companion object {
        val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")
        // Server-side page scripts whose extension names no file type: the
        // download is staged without an extension and named by its signature.
        val SERVER_PAGES = setOf("aspx", "asp", "ashx", "axd", "php", "jsp", "cgi", "do", "action")
        /**
         * This uses form encoding, so a space becomes "+".
         */
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
