package com.obrerio.android.infrastructure.bridge

import com.obrerio.android.BootTrace
import com.obrerio.android.domain.permission.GrantSet
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.json.asMap
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The native end of the dws.v1 bridge protocol. Pure logic: no WebView / Android
 * import, so it is unit-testable.
 *
 * Host→app payloads are delivered by calling `window.__dwsBridgeRecv(json)`;
 * [evaluate] is the seam that does that so this core stays WebView-free. Native
 * code calls [broadcast] to push `evt` to every subscriber of a topic.
 */
class DwsBridgeHost(
    /** Host identity sent in the `hsa` reply. */
    private val hostInfo: DwsHostInfo,

    /** Resolves the grant set for an app once its identity is confirmed. */
    private val resolveGrants: suspend (appId: String) -> List<String>,

    /** Coroutine scope for dispatching handlers. */
    private val scope: CoroutineScope,

    /**
     * When non-null, only this app id may handshake; any other app id is refused.
     */
    private val expectedAppId: String? = null,

    /** Optional protocol tap: (dir "in"|"out", frame). */
    private val onTrace: ((dir: String, frame: Map<String, Any?>) -> Unit)? = null,
) {
    /**
     * Fire-and-forget delivery seam. The app sets this to a function that runs
     * [script] as a JavaScript statement in the WebView, e.g.
     *
     *     bridge.evaluate = { s -> webView.evaluateJavascript(s, null) }
     */
    @Volatile
    var evaluate: ((String) -> Unit)? = null

    // ── Connection state ──────────────────────────────────────────────────────

    /** Identity confirmed by the handshake. Null until `hs` succeeds. */
    var appId: String? = null
        private set

    /**
     * Grants from the handshake. Checked on every `inv` / `sub`: "not granted"
     * (ERR_PERMISSION_DENIED) is a different failure from "no native handler"
     * (ERR_UNIMPLEMENTED).
     */
    var grants: List<String> = emptyList()
        private set

    val isConnected: Boolean get() = appId != null

    private val handlers = HashMap<String, suspend (DwsCallContext) -> Any?>()
    private val streams = HashMap<String, suspend (DwsCallContext, (Any?) -> Unit) -> (() -> Unit)>()

    /**
     * Prefix-handlers for ids that are not known up front, such as
     * `custom.<api_name>`. Matched after the exact-match [handlers].
     */
    private val prefixHandlers = mutableListOf<Pair<String, suspend (DwsCallContext) -> Any?>>()
    private val openStreams = HashMap<Int, () -> Unit>()

    var isDisposed = false
        private set

    fun register(api: String, handler: suspend (DwsCallContext) -> Any?) {
        handlers[api] = handler
    }

    fun registerStream(api: String, handler: suspend (DwsCallContext, (Any?) -> Unit) -> (() -> Unit)) {
        streams[api] = handler
    }

    /** See [prefixHandlers] — for `custom.*`, not enumerable up front. */
    fun registerPrefix(prefix: String, handler: suspend (DwsCallContext) -> Any?) {
        prefixHandlers.add(prefix to handler)
    }

    fun isRegistered(api: String): Boolean =
        handlers.containsKey(api) || streams.containsKey(api) || prefixHandlers.any { api.startsWith(it.first) }

    /**
     * Push an event for [topic]. `id: 0` marks a broadcast.
     */
    fun broadcast(topic: String, data: Any?) {
        send(mapOf("t" to "evt", "id" to 0, "api" to topic, "d" to data))
    }

    /**
     * Whether [api] is permitted under the current grants. [gate] enforces it for
     * inbound calls; this is exposed for callers that need the same check.
     */
    fun allows(api: String): Boolean = GrantSet(grants).allows(api)

    /**
     * Replace the grant list without dropping the connection. This does not emit
     * another `hsa`; calls are gated against this list directly.
     */
    fun updateGrants(next: List<String>) {
        grants = next.toList()
    }

    /** Tear down: cancel any open subscriptions. No further messages are sent. */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // Each unsubscribe runs under runCatching, so one that throws does not stop the rest.
        for (unsubscribe in openStreams.values) runCatching { unsubscribe() }
        openStreams.clear()
        incoming.clear()
        // With no evaluate callback, [send] returns early, so nothing more reaches the WebView.
        evaluate = null
    }

    /**
     * Entry point: deliver one raw app→host frame. The app calls this from its
     * WebView `JavascriptInterface`:
     *
     *     @JavascriptInterface fun post(frame: String) = bridge.receive(frame)
     */
    fun receive(payload: String) {
        scope.launch { handle(payload) }
    }

    /** Parse and dispatch one raw frame. */
    suspend fun handle(payload: String) {
        // Frames that arrive after [dispose] are ignored, including chunks still in flight.
        if (isDisposed) return
        val f: Map<String, Any?> = try {
            asMap(Json.parse(payload))
        } catch (e: IllegalArgumentException) {
            return // malformed JSON from the app is ignored
        }

        // An oversize frame arrives as `chk` chunks — reassemble, then process.
        if (f["t"] == "chk") {
            val whole = pushChunk(f)
            // The reassembled text goes through [handle] again, so tracing and dispatch see the
            // whole frame and never a chunk.
            if (whole != null) handle(whole)
            return
        }

        onTrace?.invoke("in", f)
        when (f["t"]) {
            "hs" -> onHandshake(f)
            "inv" -> onInvoke(f)
            "sub" -> onSubscribe(f)
            "uns" -> onUnsubscribe(f)
            else -> { /* rep / evt / unknown are host→app only — ignored */ }
        }
    }

    // ── Handshake ──────────────────────────────────────────────────────────────

    private suspend fun onHandshake(f: Map<String, Any?>) {
        val v = (f["v"] as? Number)?.toInt() ?: 0
        val app = f["app"] as? String ?: ""

        // A missing or non-numeric `v` counts as 0 and is refused. The reply carries no grants,
        // and any earlier identity is cleared, which disconnects the bridge.
        if (v != DWS_PROTOCOL_VERSION) {
            send(
                mapOf(
                    "t" to "hsa",
                    "v" to DWS_PROTOCOL_VERSION,
                    "host" to hostInfo.toWire(),
                    "granted" to emptyList<String>(),
                ),
            )
            appId = null
            return
        }

        // Refuse an app id other than the expected one.
        expectedAppId?.let { expected ->
            if (app != expected) {
                send(
                    mapOf(
                        "t" to "hsa",
                        "v" to DWS_PROTOCOL_VERSION,
                        "host" to hostInfo.toWire(),
                        "granted" to emptyList<String>(),
                    ),
                )
                appId = null
                return
            }
        }

        // A failure in [resolveGrants] still connects, but with no grants, so every call is then
        // refused as ERR_PERMISSION_DENIED. Cancellation is rethrown so the coroutine still stops.
        appId = app
        grants = try {
            resolveGrants(app)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        send(
            mapOf(
                "t" to "hsa",
                "v" to DWS_PROTOCOL_VERSION,
                "host" to hostInfo.toWire(),
                "granted" to grants,
            ),
        )
    }

    // ── Dispatch ───────────────────────────────────────────────────────────────

    /**
     * Exact-match handler first, then prefix-handlers (for ids registered
     * dynamically — see [registerPrefix]). Returns null if neither matches.
     */
    private fun handlerFor(api: String): (suspend (DwsCallContext) -> Any?)? =
        handlers[api] ?: prefixHandlers.firstOrNull { api.startsWith(it.first) }?.second

    private suspend fun onInvoke(f: Map<String, Any?>) {
        // Without a numeric id no reply can be addressed, so the frame is dropped silently.
        val id = (f["id"] as? Number)?.toInt() ?: return
        val api = f["api"] as? String ?: ""

        // Grants are checked first: unknown and not granted differ.
        gate(api)?.let { reply(id, false, null, it); return }

        val handler = handlerFor(api)
        if (handler == null) {
            reply(id, false, null, DwsBridgeException("ERR_UNIMPLEMENTED", "No native handler for \"$api\"."))
            return
        }
        try {
            // custom.* calls log their api_name and net.request its url.
            val detail = when {
                api.startsWith("custom.") -> "$api ${(f["p"] as? Map<*, *>)?.get("api_name") ?: ""}"
                api == "net.request" -> "$api ${(f["p"] as? Map<*, *>)?.get("url") ?: ""}"
                else -> api
            }
            BootTrace.mark("[$appId] call #$id $detail")
            val data = handler(context(api, f["p"]))
            BootTrace.mark("[$appId] call #$id done")
            reply(id, true, data, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: DwsBridgeException) {
            reply(id, false, null, e)
        } catch (e: Exception) {
            // Any other failure is reported as ERR_INTERNAL with its message, or its string form
            // when the message is null.
            reply(id, false, null, DwsBridgeException("ERR_INTERNAL", e.message ?: e.toString()))
        }
    }

    private suspend fun onSubscribe(f: Map<String, Any?>) {
        val id = (f["id"] as? Number)?.toInt() ?: return
        val topic = f["api"] as? String ?: ""

        gate(topic)?.let { reply(id, false, null, it); return }

        val streamHandler = streams[topic]
        if (streamHandler == null) {
            reply(id, false, null, DwsBridgeException("ERR_UNIMPLEMENTED", "No native stream for \"$topic\"."))
            return
        }

        // Park a sentinel while the handler resolves so a racing `uns` finds
        // something to cancel; `alive` stops events for an already-closed id.
        var alive = true
        // The sentinel is parked before the handler is awaited, so an `uns` that arrives while the
        // handler is suspended removes it and flips `alive`. The check after the handler returns
        // then sees the closed id.
        openStreams[id] = { alive = false }
        try {
            val unsubscribe = streamHandler(context(topic, f["p"])) { data ->
                if (!isDisposed && alive) {
                    send(mapOf("t" to "evt", "id" to id, "d" to data))
                }
            }
            // Closed before the handler resolved — tear down now, leak nothing.
            if (isDisposed || !alive) {
                unsubscribe()
                openStreams.remove(id)
            } else {
                // This replaces the sentinel with one that both silences events and tears down the
                // handler's stream. A later `uns` or [dispose] runs both.
                openStreams[id] = { alive = false; unsubscribe() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: DwsBridgeException) {
            openStreams.remove(id)
            reply(id, false, null, e)
        } catch (e: Exception) {
            openStreams.remove(id)
            reply(id, false, null, DwsBridgeException("ERR_INTERNAL", e.message ?: e.toString()))
        }
    }

    private fun onUnsubscribe(f: Map<String, Any?>) {
        val id = (f["id"] as? Number)?.toInt() ?: return
        // Removing the entry first makes a repeated `uns` for the same id a no-op. Unknown ids are
        // ignored.
        val unsubscribe = openStreams.remove(id) ?: return
        runCatching { unsubscribe.invoke() }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /**
     * `ERR_NOT_CONNECTED` before the handshake, `ERR_PERMISSION_DENIED` for an
     * ungranted api. Null when the call may proceed.
     */
    private fun gate(api: String): DwsBridgeException? {
        if (appId == null) {
            return DwsBridgeException("ERR_NOT_CONNECTED", "Handshake has not completed.")
        }
        if (!allows(api)) {
            return DwsBridgeException("ERR_PERMISSION_DENIED", "\"$api\" is not granted to $appId.")
        }
        return null
    }

    /**
     * Build the [DwsCallContext] for a call. The trusted [DwsCallContext.appId]
     * comes solely from the handshake, never the payload.
     */
    private fun context(api: String, raw: Any?): DwsCallContext = DwsCallContext(
        appId = appId ?: "",
        api = api,
        params = when (raw) {
            is Map<*, *> -> asMap(raw)
            null -> emptyMap()
            else -> mapOf("value" to raw)
        },
    )

    private fun reply(id: Int, ok: Boolean, data: Any?, err: DwsBridgeException?) {
        val f = linkedMapOf<String, Any?>("t" to "rep", "id" to id, "ok" to ok)
        if (ok) {
            // A null result omits `d` entirely instead of sending it as null.
            if (data != null) f["d"] = data
        } else {
            if (err != null) f["e"] = err.toWire()
        }
        send(f)
    }

    /**
     * Deliver host→app [frame] to the webview. Transparently chunks when the
     * serialized frame exceeds [DWS_CHUNK_THRESHOLD] chars; the bridge JS reassembles `chk`
     * chunks before dispatching.
     */
    private fun send(frame: Map<String, Any?>) {
        // The callback is read once into a local, so a concurrent [dispose] nulling it cannot
        // break the call. With no callback set, the frame is dropped.
        val evaluateFn = evaluate ?: return
        if (isDisposed) return
        onTrace?.invoke("out", frame)
        val json = Json.stringify(frame)
        if (json.length <= DWS_CHUNK_THRESHOLD) {
            evaluateFn.invoke(script(json))
            return
        }
        // Each oversize frame gets a fresh group id, so the receiver can keep interleaved chunk
        // groups apart. The sequence starts at 1 and increments once per chunked frame.
        val cid = chunkGroupSeq++
        val total = ceil(json.length.toDouble() / DWS_CHUNK_THRESHOLD).toInt()
        for (i in 0 until total) {
            val end = minOf((i + 1) * DWS_CHUNK_THRESHOLD, json.length)
            val piece = json.substring(i * DWS_CHUNK_THRESHOLD, end)
            val chunk = mapOf<String, Any?>(
                "t" to "chk", "id" to cid, "i" to i, "n" to total, "s" to piece,
            )
            evaluateFn.invoke(script(Json.stringify(chunk)))
        }
    }

    /**
     * Buffer one inbound `chk` and return the reassembled frame once the group is
     * complete, else null. A repeated index overwrites without disturbing the count;
     * a group has at most 256 parts.
     */
    private fun pushChunk(f: Map<String, Any?>): String? {
        val id = (f["id"] as? Number)?.toInt() ?: return null
        val i = (f["i"] as? Number)?.toInt() ?: return null
        val n = (f["n"] as? Number)?.toInt() ?: return null
        val s = f["s"] as? String ?: return null
        // Only 1..256 parts are accepted, with the index inside the part count. Anything else is
        // dropped without creating a group.
        if (n <= 0 || n > 256 || i < 0 || i >= n) return null

        // The first chunk seen for an id fixes the group's part count.
        val g = incoming.getOrPut(id) { ChunkGroup(n) }
        // A later chunk for the same id that claims a different count is ignored and leaves the
        // group as it was.
        if (g.total != n) return null // mismatched group, ignore
        // `got` counts distinct indices only, so a resent chunk replaces its text but cannot
        // complete the group early.
        if (g.parts[i] == null) g.got += 1
        g.parts[i] = s
        if (g.got < g.total) return null

        // The group is removed once complete, so its id can be reused by a later group.
        incoming.remove(id)
        return g.parts.joinToString(separator = "")
    }

    private class ChunkGroup(val total: Int) {
        var got = 0
        val parts = arrayOfNulls<String>(total)
    }

    private var chunkGroupSeq = 1

    private val incoming = HashMap<Int, ChunkGroup>()

    companion object {
        /**
         * Build the injected JavaScript that delivers [json] back to the app: a
         * guarded call to `window.__dwsBridgeRecv` with the JSON quoted as a single
         * JS string literal.
         */
        fun script(json: String): String = "window.__dwsBridgeRecv && window.__dwsBridgeRecv(${Json.quote(json)})"
    }
}
