/*
 * Lets callers send JSON requests and download files from a configured backend, with bearer
 * authentication. getJson and postJson build the URL with resolve and serialize the body, then
 * pass it to send. send adds the headers and retries once with a forced token refresh on a 401
 * when client credentials are configured. It turns every non-2xx status into a DwsBackendException
 * via error. Tokens come either from a mutex-guarded cache, filled by a client_credentials
 * exchange, or from the hostToken callback. Every transport call runs on Dispatchers.IO through
 * io, which maps I/O failures to NETWORK errors.
 */
package com.obrerio.android.infrastructure.http

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.infrastructure.config.DwsPackageConfig
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.json.long_
import com.obrerio.android.infrastructure.json.str
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** dws-backend REST client: credentials -> token -> JSON request + package download. */
class DwsApiClient(private val config: DwsPackageConfig, private val http: HttpTransport = UrlConnectionTransport(), private val now: () -> Long = { System.currentTimeMillis() }) {
  // Used only when the config has no credential; if it is null or returns null, the request goes
  // out without an Authorization header.
  @Volatile var hostToken: (suspend () -> String?)? = null
  // This field and tokenExpiresAt are only read and written while tokenLock is held.
  private var token: String? = null
  private var tokenExpiresAt = 0L
  private val tokenLock = Mutex()

  suspend fun getJson(path: String, query: Map<String, String?> = emptyMap()): Any? = json("GET", path, query, null)
  suspend fun postJson(path: String, body: Any?): Any? = json("POST", path, emptyMap(), body)

  /** Downloads a package; the Authorization header is only sent when the URL has the backend's scheme, host and port. */
  suspend fun download(url: String, maxBytes: Long): ByteArray {
    val u = URI(url); val b = config.backendUrl
    val sameHost = u.scheme == b.scheme && u.host == b.host && port(u) == port(b)
    val r = send("GET", url, null, authenticated = sameHost)
    // The limit is checked against the full body the transport returned, so a body of exactly
    // maxBytes passes.
    if (r.body.size.toLong() > maxBytes) throw DwsBackendException("PACKAGE_TOO_LARGE", "Package exceeds $maxBytes bytes.")
    return r.body
  }

  fun resolve(path: String, query: Map<String, String?> = emptyMap()): String {
    val u = config.backendUrl.resolve(path).toString()
    // Entries with null values are dropped, so {"q" to "a b", "p" to null} yields "q=a%20b".
    val q = query.entries.filter { it.value != null }.joinToString("&") { "${enc(it.key)}=${enc(it.value!!)}" }
    return if (q.isEmpty()) u else "$u?$q"
  }

  private suspend fun json(method: String, path: String, query: Map<String, String?>, body: Any?): Any? {
    val url = resolve(path, query); val raw = body?.let { Json.stringify(it).toByteArray() }
    val r = send(method, url, raw, authenticated = true)
    // An empty body, such as a 204 response, gives null without parsing.
    if (r.body.isEmpty()) return null
    return Json.parse(r.text)
  }

  private suspend fun send(method: String, url: String, body: ByteArray?, authenticated: Boolean): HttpResponse {
    suspend fun once(forceRefresh: Boolean): HttpResponse {
      val headers = linkedMapOf<String, String>()
      if (body != null) headers["Content-Type"] = "application/json"
      if (authenticated) authorization(forceRefresh)?.let { headers["Authorization"] = "Bearer $it" }
      return io { http.send(method, url, headers, body) }
    }
    var r = once(false)
    // There is only one retry, and the second response decides the result. A 401 under hostToken
    // authorization is not retried.
    if (r.status == 401 && authenticated && config.hasCredential) r = once(true)
    if (r.status !in 200..299) throw error(r)
    return r
  }

  private suspend fun authorization(forceRefresh: Boolean): String? {
    if (config.hasCredential) return accessToken(forceRefresh)
    return hostToken?.invoke()
  }

  /** Reuses the cached token until one minute before it expires, unless a refresh is forced. */
  private suspend fun accessToken(forceRefresh: Boolean): String? = tokenLock.withLock {
    // With expiresIn 3600 fetched at 0 ms, the expiry is 3,600,000 and the token is reused until
    // 3,540,000. If expiresIn is missing, the expiry equals the fetch time, so the next call
    // always fetches again.
    token?.let { if (!forceRefresh && now() < tokenExpiresAt - 60_000) return it }
    val r = io { http.send("POST", config.backendUrl.resolve("api/v1/auth/token").toString(),
      mapOf("Content-Type" to "application/json"),
      Json.stringify(mapOf("grantType" to "client_credentials", "clientId" to config.clientId, "clientSecret" to config.clientSecret)).toByteArray()) }
    // Only exactly 200 is accepted here, unlike the 2xx range in send.
    if (r.status != 200) throw error(r)
    val o = Json.parseObject(r.text)
    val t = o.str("accessToken") ?: throw DwsBackendException("INVALID_RESPONSE", "No accessToken in the token response.")
    token = t; tokenExpiresAt = now() + (o.long_("expiresIn") ?: 0L) * 1000
    t
  }

  private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
    // SocketTimeoutException is caught first because it is a subclass of IOException.
    try { block() } catch (e: SocketTimeoutException) { throw DwsBackendException("NETWORK", "The backend did not respond in time.") }
    catch (e: IOException) { throw DwsBackendException("NETWORK", e.message ?: e.toString()) }
  }

  private companion object {
    fun port(u: URI) = if (u.port >= 0) u.port else if (u.scheme == "https") 443 else 80
    /**
     * URLEncoder turns a space into "+" and a literal plus into "%2B", so the replace only
     * rewrites spaces.
     */
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * A body that is not a JSON object falls back to a code such as HTTP_502.
     */
    fun error(r: HttpResponse): DwsBackendException = try {
      val o = Json.parseObject(r.text); DwsBackendException(o.str("code") ?: "UNKNOWN", o.str("message") ?: "", r.status)
    } catch (e: Exception) { DwsBackendException("HTTP_${r.status}", "HTTP ${r.status}", r.status) }
  }
}
