package stubs.dws

// Stand-in for the DWS backend (tests and the start command only, not part of the app), written
// from the app's DwsApiClient and Http*Repository: client-credential tokens, catalog, manifests,
// packages, grants, bulk sync, preview tickets, identity, push and telemetry, on 127.0.0.1:18601.

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The DWS backend stand-in. Tests start it with `DwsBackendStub().start()` and stop it with
 * [stop]; [main] runs it for the start command. Its apps come from `stubs/dws/apps/`, the
 * per-user push inboxes from `stubs/dws/inbox.json`.
 */
class DwsBackendStub(
    val port: Int = PORT,
    dataDir: File = File("stubs/dws"),
    /** Lifetime of a client-credential access token. */
    private val tokenTtlSeconds: Long = 3600,
) {
    val catalog = DwsCatalog(dataDir)
    /** Apps refused to every caller (FORBIDDEN). */
    val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Registered push device tokens, each with the user it was registered for (if any), locale and app version. */
    val devices = ConcurrentHashMap<String, Map<String, Any?>>()
    /** Every launch reported to telemetry, as sent. */
    val launches = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Subscribe decisions, keyed `<userId>/<appId>/<templateId>`. */
    val subscriptions = ConcurrentHashMap<String, String>()
    /** Login codes handed to mini-apps, each with the app and user it was issued for. */
    val loginCodes = ConcurrentHashMap<String, Pair<String, String>>()
    /** Contact codes, each with the app, user and the phone or email it stands for. */
    val contactCodes = ConcurrentHashMap<String, Triple<String, String, String>>()

    private val tokens = ConcurrentHashMap<String, Long>()
    private val sessions = ConcurrentHashMap<String, Pair<String, String>>() // handle -> appId, userId
    private val tickets = ConcurrentHashMap<String, Pair<String, Long>>() // preview ticket -> appId, expiry
    private val inboxes = ConcurrentHashMap<String, MutableList<MutableMap<String, Any?>>>()
    private var server: HttpServer? = null

    init {
        val file = File(dataDir, "inbox.json")
        if (file.isFile) (StubJson.parse(file.readText()) as Map<*, *>).forEach { (user, list) ->
            @Suppress("UNCHECKED_CAST")
            (list as List<Map<String, Any?>>).forEach { send(user.toString(), it) }
        }
    }

    fun start(): DwsBackendStub = apply { server = startStubServer(port, "dws-stub", handle = ::handle) }

    fun stop() { server?.stop(0); server = null }

    /** Puts a message into [userId]'s inbox (what the console's push does), newest first; returns its id. */
    fun send(userId: String, message: Map<String, Any?>): String {
        val id = message["id"]?.toString() ?: random(8)
        inboxes.getOrPut(userId) { CopyOnWriteArrayList() }.add(0, (linkedMapOf<String, Any?>(
            "createdAt" to java.time.Instant.now().toString(), "opened" to false,
        ) + message + ("id" to id)).toMutableMap())
        return id
    }

    fun inbox(userId: String): List<Map<String, Any?>> = inboxes[userId].orEmpty()

    /** A preview ticket for [appId] (what the console's preview QR code carries), valid for ten minutes. */
    fun issuePreviewTicket(appId: String): String =
        random(16).also { tickets[it] = appId to System.currentTimeMillis() + 600_000 }

    /** Publishes a new build of [appId] for [verType]; returns its build number. */
    fun publish(appId: String, verType: Int = 0): Int =
        app(appId).builds.merge(verType, 1, Int::plus)!!

    /** Ends every access token, so the next call is answered 401. */
    fun expireTokens() = tokens.clear()

    private fun handle(c: StubCall) {
        val s = c.segments
        when {
            s == listOf("api", "v1", "auth", "token") -> post(c) { c.sendJson(200, token(c.json())) }
            s.firstOrNull() == "packages" && s.size == 4 -> get(c) { authorize(c); pkg(c, s[1], s[2], s[3]) }
            s == listOf("sync") -> get(c) { authorize(c); c.sendJson(200, sync(c.query, c.base)) }
            s.take(3) == listOf("api", "v1", "runtime") -> { authorize(c); runtime(c, s.drop(3)) }
            s == listOf("api", "v1", "telemetry", "launch") -> post(c) { authorize(c); launches += c.json(); c.sendJson(200, mapOf("ok" to true)) }
            else -> throw StubError(404, "NOT_FOUND", "No such endpoint: /${s.joinToString("/")}")
        }
    }

    private fun runtime(c: StubCall, s: List<String>) {
        when {
            s == listOf("miniapps") -> get(c) { c.sendJson(200, miniApps(c.query)) }
            s.size == 3 && s[0] == "apps" -> get(c) { c.sendJson(200, appCall(c, s[1], s[2])) }
            s == listOf("auth", "login") -> post(c) { c.sendJson(200, login(c.json())) }
            s == listOf("auth", "check-session") -> post(c) {
                val b = c.json()
                c.sendJson(200, mapOf("valid" to (sessions[b["sessionHandle"]]?.first == b["appId"])))
            }
            s == listOf("auth", "logout") -> post(c) {
                val b = c.json()
                if (sessions[b["sessionHandle"]]?.first == b["appId"]) sessions.remove(b["sessionHandle"])
                c.sendJson(200, mapOf("ok" to true))
            }
            s == listOf("user", "contact-code") -> post(c) { c.sendJson(200, contactCode(c.json())) }
            s == listOf("message", "subscribe") -> post(c) { c.sendJson(200, subscribe(c.json())) }
            s == listOf("push", "devices") -> post(c) { register(c.json()); c.sendJson(200, mapOf("ok" to true)) }
            s == listOf("push", "devices", "unregister") -> post(c) {
                devices.remove(c.json()["token"]); c.sendJson(200, mapOf("ok" to true))
            }
            s == listOf("push", "inbox") -> post(c) {
                val b = c.json()
                val limit = (b["limit"] as? Number)?.toInt() ?: 20
                c.sendJson(200, inbox(user(b)).take(limit))
            }
            s.size == 4 && s[0] == "push" && s[1] == "messages" && s[3] == "opened" -> post(c) {
                val b = c.json()
                // Without an assertion the message is looked up in every inbox.
                val boxes = if (b["userAssertion"] != null) listOfNotNull(inboxes[user(b)]) else inboxes.values.toList()
                val message = boxes.flatten().firstOrNull { it["id"] == s[2] }
                    ?: throw StubError(404, "NOT_FOUND", "No message ${s[2]}.")
                message["opened"] = true
                c.sendJson(200, mapOf("ok" to true))
            }
            else -> throw StubError(404, "NOT_FOUND", "No such endpoint.")
        }
    }

    /** A client-credentials token for the configured client; any other client or grant is refused. */
    private fun token(b: Map<String, Any?>): Map<String, Any?> {
        if (b["grantType"] != "client_credentials") throw StubError(400, "UNSUPPORTED_GRANT_TYPE", "Only client_credentials is supported.")
        if (b["clientId"] != CLIENT_ID || b["clientSecret"] != CLIENT_SECRET) throw StubError(401, "INVALID_CLIENT", "Unknown client or wrong secret.")
        val t = random(24)
        tokens[t] = System.currentTimeMillis() + tokenTtlSeconds * 1000
        return mapOf("accessToken" to t, "tokenType" to "Bearer", "expiresIn" to tokenTtlSeconds)
    }

    /** A live client-credential token, or the host's bearer token (a user assertion this backend can verify). */
    private fun authorize(c: StubCall) {
        val t = c.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: throw StubError(401, "UNAUTHORIZED", "No bearer token.")
        val expiry = tokens[t]
        if (expiry != null && expiry > System.currentTimeMillis()) return
        if (UserAssertion.verify(t) != null) return
        throw StubError(401, "UNAUTHORIZED", "The token is unknown or expired.")
    }

    private fun miniApps(q: Map<String, String>) = catalog.apps.values
        .filter { !it.onlyViaParent && it.id !in blocked }
        .filter { q["category"] == null || it.category == q["category"] }
        .filter { q["pinned"] != "true" || it.pinned }
        .map { it.listing() }

    private fun appCall(c: StubCall, appId: String, what: String): Any? {
        val app = app(appId)
        return when (what) {
            "children" -> app.children.mapNotNull { catalog[it] }.filter { it.id !in blocked }.map { it.listing() }
            "grants" -> mapOf("grants" to app.grants)
            "manifest" -> {
                val verType = c.query["verType"]?.toIntOrNull() ?: 0
                if (verType == 2) checkTicket(appId, c.query["ticket"])
                app.manifest(verType, c.base)
            }
            "message-templates" -> c.query["ids"].orEmpty().split(',').mapNotNull { id ->
                app.templates[id]?.let { mapOf("templateId" to id, "title" to it["title"], "description" to it["description"]) }
            }
            else -> throw StubError(404, "NOT_FOUND", "No such endpoint.")
        }
    }

    private fun app(appId: String): MiniApp {
        if (appId in blocked) throw StubError(403, "FORBIDDEN", "$appId is not available to this client.")
        return catalog[appId] ?: throw StubError(404, "NOT_FOUND", "No mini-app $appId.")
    }

    private fun checkTicket(appId: String, ticket: String?) {
        val t = ticket?.let { tickets[it] }
        if (t == null || t.first != appId || t.second < System.currentTimeMillis()) {
            throw StubError(403, "PREVIEW_TICKET", "The preview ticket is missing, expired or for another app.")
        }
    }

    private fun pkg(c: StubCall, appId: String, verType: String, file: String) {
        val app = app(appId)
        if (app.builds[verType.toIntOrNull()]?.let { "$it.zip" } != file) throw StubError(404, "NOT_FOUND", "No such build.")
        c.send(200, app.zip, "application/zip")
    }

    private fun sync(q: Map<String, String>, base: String) = mapOf("apps" to q["apps"].orEmpty().split(',').filter { it.isNotBlank() }.map { id ->
        val app = catalog[id]
        when {
            id in blocked -> mapOf("appId" to id, "manifest" to null, "grants" to null, "error" to "FORBIDDEN")
            app == null || 0 !in app.builds -> mapOf("appId" to id, "manifest" to null, "grants" to null, "error" to "NOT_FOUND")
            else -> mapOf("appId" to id, "manifest" to app.manifest(0, base), "grants" to app.grants, "error" to null)
        }
    })

    private fun login(b: Map<String, Any?>): Map<String, Any?> {
        val appId = app(b["appId"].toString()).id
        val user = user(b)
        val code = random(12); val handle = random(16)
        loginCodes[code] = appId to user
        sessions[handle] = appId to user
        return mapOf("code" to code, "sessionHandle" to handle)
    }

    private fun contactCode(b: Map<String, Any?>): Map<String, Any?> {
        val appId = app(b["appId"].toString()).id
        val claims = claims(b)
        val phone = (b["kind"] as? Number)?.toInt() == 0
        val value = (if (phone) claims["phone"] else claims["email"]) as? String
            ?: throw StubError(404, "NOT_FOUND", if (phone) "The user has no phone number." else "The user has no email address.")
        val code = random(12)
        contactCodes[code] = Triple(appId, claims["sub"].toString(), value)
        return mapOf("code" to code, "masked" to mask(value, phone))
    }

    private fun subscribe(b: Map<String, Any?>): Map<String, Any?> {
        val app = app(b["appId"].toString())
        val user = user(b)
        val decisions = (b["decisions"] as? Map<*, *>).orEmpty().entries.associate { (k, v) ->
            val id = k.toString()
            // Only the app's own templates can be subscribed; a decision is accept or reject.
            id to when {
                id !in app.templates -> "unknown"
                v == "accept" || v == "reject" -> v.toString().also { subscriptions["$user/${app.id}/$id"] = it }
                else -> "invalid"
            }
        }
        return mapOf("decisions" to decisions)
    }

    private fun register(b: Map<String, Any?>) {
        val token = b["token"] as? String ?: throw StubError(400, "INVALID_REQUEST", "No token.")
        val user = b["userAssertion"]?.let { user(b) }
        devices[token] = mapOf("userId" to user, "platform" to b["platform"], "locale" to b["locale"], "appVersion" to b["appVersion"])
    }

    private fun claims(b: Map<String, Any?>): Map<String, Any?> =
        UserAssertion.verify(b["userAssertion"] as? String)
            ?: throw StubError(400, "INVALID_ASSERTION", "The user assertion is missing, forged or expired.")

    private fun user(b: Map<String, Any?>): String = claims(b)["sub"].toString()

    private inline fun get(c: StubCall, block: () -> Unit) = if (c.method == "GET") block() else notAllowed()
    private inline fun post(c: StubCall, block: () -> Unit) = if (c.method == "POST") block() else notAllowed()
    private fun notAllowed(): Nothing = throw StubError(405, "METHOD_NOT_ALLOWED", "Method not allowed.")

    private fun random(bytes: Int) = ByteArray(bytes).also { RNG.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val PORT = 18601
        /** The package config's client credential (src/main/assets). */
        const val CLIENT_ID = "ops-android"
        const val CLIENT_SECRET = "ops-android-secret"
        private val RNG = SecureRandom()

        private fun mask(v: String, phone: Boolean): String =
            if (phone) v.take(3) + "*".repeat((v.length - 6).coerceAtLeast(0)) + v.takeLast(3)
            else v.substringBefore('@').take(1) + "***@" + v.substringAfter('@')

        /** Runs the stand-in until the process ends: `DwsBackendStub [port] [dataDir]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = DwsBackendStub(args.getOrNull(0)?.toInt() ?: PORT, File(args.getOrNull(1) ?: "stubs/dws")).start()
            println("DWS backend stand-in on http://127.0.0.1:${stub.port}/ serving ${stub.catalog.apps.keys}")
            Thread.currentThread().join()
        }
    }
}
