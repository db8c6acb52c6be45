package stubs.dws

// Stand-in plumbing for the outside servers (tests and the start command only, not part of the
// app): JSON and HTTP-exchange helpers shared by the DWS backend and office account stand-ins.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** JSON as plain Kotlin values: Map, List, String, Long/Double, Boolean, null. */
object StubJson {
    fun parse(text: String): Any? = plain(Json.parseToJsonElement(text))

    fun stringify(value: Any?): String = element(value).toString()

    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
        is JsonObject -> e.mapValues { plain(it.value) }
        is JsonArray -> e.map { plain(it) }
    }

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to element(it.value) })
        is Iterable<*> -> JsonArray(v.map { element(it) })
        else -> JsonPrimitive(v.toString())
    }
}

/** An error answered with [status] and the body `{code, message}`. */
class StubError(val status: Int, val code: String, message: String) : RuntimeException(message)

/** One request: decoded path segments and query, the body, and the ways to answer. */
class StubCall(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    /** Path segments, each form-decoded (the app encodes ids with URLEncoder, so `+` is a space). */
    val segments: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
    }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val text: String get() = String(body, Charsets.UTF_8)
    /** The URL this server is reached at, as the client named it (`http://host:port/`). */
    val base: String get() = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}") + "/"

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** The body as a JSON object; an empty body is an empty object, anything else a 400. */
    fun json(): Map<String, Any?> {
        if (text.isBlank()) return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return runCatching { StubJson.parse(text) as Map<String, Any?> }.getOrNull()
            ?: throw StubError(400, "INVALID_REQUEST", "The body is not a JSON object.")
    }

    fun send(status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    fun sendJson(status: Int, value: Any?) =
        send(status, StubJson.stringify(value).toByteArray(), "application/json; charset=utf-8")

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

/** Starts an HTTP server on loopback that hands every request to [handle]; a [StubError] is answered with [errorBody] (`{code, message}`). */
fun startStubServer(
    port: Int,
    name: String,
    errorBody: (StubError) -> Any? = { mapOf("code" to it.code, "message" to it.message) },
    handle: (StubCall) -> Unit,
): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    server.createContext("/") { ex ->
        val call = StubCall(ex)
        try {
            handle(call)
        } catch (e: StubError) {
            call.sendJson(e.status, errorBody(e))
        } catch (e: Exception) {
            call.sendJson(500, mapOf("code" to "INTERNAL", "message" to e.toString()))
        }
    }
    server.start()
    return server
}
