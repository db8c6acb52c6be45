package stubs.office

// Stand-in for the office account server (tests and the start command only, not part of the app),
// written from AuthApi, AccountGateway, OfficeApiClient and DeviceCheck: sealed account calls
// (sign-in with an OTP step, sign-out, forgotten password, session check), device ids, the DWS user
// assertion, the office pass-through paths and the mini-app icons, on 127.0.0.1:18602.

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import stubs.dws.StubCall
import stubs.dws.StubError
import stubs.dws.StubJson
import stubs.dws.UserAssertion
import stubs.dws.startStubServer

/**
 * The office account server stand-in. Tests start it with `OfficeAccountStub().start()` and stop
 * it with [stop]; [main] runs it for the start command. Users, mails and documents come from
 * `stubs/office/office.json` (passwords as lowercase hex MD5, as the app sends them).
 */
class OfficeAccountStub(val port: Int = PORT, dataDir: File = File("stubs/office")) {
    @Suppress("UNCHECKED_CAST")
    private val data = StubJson.parse(File(dataDir, "office.json").readText()) as Map<String, List<Map<String, Any?>>>
    private val users = data.getValue("users")
    private val mails = CopyOnWriteArrayList(data.getValue("mails"))
    private val documents = CopyOnWriteArrayList(data.getValue("documents"))

    /** Session tokens issued, each with its user id and device id. */
    private val tokens = ConcurrentHashMap<String, Pair<Int, Int>>()
    /** Devices (tbID) assigned, each with its user id and the device record last sent. */
    val devices = ConcurrentHashMap<Int, Pair<Int, Map<String, Any?>>>()
    /** Devices the server no longer accepts. */
    val forgotten: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** The OTP last sent to each phone (what the SMS gateway delivers), with its device and expiry. */
    private val otps = ConcurrentHashMap<String, Triple<String, Int, Long>>()
    /** Phones a password-reset message was sent to. */
    val resets = CopyOnWriteArrayList<String>()
    private val nextDevice = AtomicInteger(5000)
    private var server: HttpServer? = null

    fun start(): OfficeAccountStub = apply { server = startStubServer(port, "office-stub", { mapOf("statusMessage" to it.message) }, ::handle) }

    fun stop() { server?.stop(0); server = null }

    /** The code last sent by SMS to [phone], if it is still pending. */
    fun lastOtp(phone: String): String? = otps[phone]?.first

    /** Stops accepting [tbID] and ends its sessions (what an administrator's "remove device" does). */
    fun forgetDevice(tbID: Int) { forgotten += tbID; tokens.values.removeIf { it.second == tbID } }

    /** Ends every session of [userId] (what an expired or revoked session looks like to the app). */
    fun endSessions(userId: Int) { tokens.values.removeIf { it.first == userId } }

    private fun handle(c: StubCall) {
        val path = c.segments.joinToString("/")
        when {
            path == "account/signin" -> post(c) { reply(c, signIn(open(c))) }
            path == "account/verification" -> post(c) { reply(c, verify(open(c))) }
            path == "account/signout" -> post(c) { reply(c, signOut(c, open(c))) }
            path == "account/ForgotPassword" -> post(c) { reply(c, forgot(open(c))) }
            path == "account/info_Wtoken" -> get(c) { val (uid, tbID) = session(c); reply(c, profile(uid, tbID, null)) }
            path == "dws/assertion" -> get(c) { c.sendJson(200, assertion(session(c).first)) }
            path == "device/UpdateTokenFCM" -> post(c) { c.sendJson(200, updateDevice(c.json())) }
            c.segments.size == 3 && path.startsWith("images/miniapps/") && path.endsWith(".png") ->
                get(c) { c.send(200, IconPng.draw(c.segments[2].removeSuffix(".png")), "image/png") }
            else -> office(c, path)
        }
    }

    // ---- account ----

    private fun signIn(r: Map<String, Any?>): Map<String, Any?> {
        val phone = (r["username"] as? String)?.trim().orEmpty()
        val user = users.firstOrNull { it["pTel"] == phone }
        if (user == null || user["password"] != (r["password"] as? String)?.lowercase()) {
            return mapOf("code" to 400, "error" to "Wrong phone number or password.")
        }
        val uid = uid(user)
        val tbID = device(uid, r)
        if (user["otp"] == true) {
            val otp = (RNG.nextInt(900_000) + 100_000).toString()
            otps[phone] = Triple(otp, tbID, System.currentTimeMillis() + 300_000)
            println("office stand-in: SMS to $phone: code $otp")
            return mapOf("code" to 200, "type" to "otp", "tbID" to tbID, "UId" to uid)
        }
        return profile(uid, tbID, newToken(uid, tbID))
    }

    private fun verify(r: Map<String, Any?>): Map<String, Any?> {
        val phone = (r["username"] as? String)?.trim().orEmpty()
        val pending = otps[phone]
        if (pending == null || pending.third < System.currentTimeMillis() || pending.first != (r["otp"] as? String)?.trim()) {
            return mapOf("code" to 400, "error" to "The code is wrong or has expired.")
        }
        otps.remove(phone)
        val uid = uid(users.first { it["pTel"] == phone })
        val tbID = (r["tbID"] as? Number)?.toInt()?.takeIf { devices[it]?.first == uid } ?: pending.second
        return profile(uid, tbID, newToken(uid, tbID))
    }

    /** Ends the session the request carries and every session of that user on that device. */
    private fun signOut(c: StubCall, r: Map<String, Any?>): Map<String, Any?> {
        token(c)?.let { tokens.remove(it) }
        val uid = (r["uID"] as? Number)?.toInt(); val tbID = (r["tbID"] as? Number)?.toInt()
        tokens.values.removeIf { it.first == uid && it.second == tbID }
        return mapOf("code" to 200)
    }

    private fun forgot(r: Map<String, Any?>): Map<String, Any?> {
        val phone = (r["username"] as? String)?.trim().orEmpty()
        if (users.none { it["pTel"] == phone }) return mapOf("code" to 404, "error" to "No account has this phone number.")
        resets += phone
        return mapOf("code" to 200)
    }

    /** The device id for this sign-in: the one the app sent when it is this user's and still accepted, else a new one. */
    private fun device(uid: Int, r: Map<String, Any?>): Int {
        val sent = (r["tbID"] as? Number)?.toInt()
        val tbID = sent?.takeIf { devices[it]?.first == uid && it !in forgotten } ?: nextDevice.incrementAndGet()
        @Suppress("UNCHECKED_CAST")
        devices[tbID] = uid to (r["device"] as? Map<String, Any?>).orEmpty()
        return tbID
    }

    /** `device/UpdateTokenFCM`: `true` while the device is known and accepted (its record is updated), else `false`. */
    private fun updateDevice(r: Map<String, Any?>): Boolean {
        val tbID = (r["tbID"] as? Number)?.toInt() ?: return false
        val known = devices[tbID] ?: return false
        if (tbID in forgotten) return false
        @Suppress("UNCHECKED_CAST")
        devices[tbID] = known.first to ((r["device"] as? Map<String, Any?>) ?: known.second)
        return true
    }

    private fun assertion(uid: Int): Map<String, Any?> {
        val u = user(uid)
        return mapOf(
            "code" to 200,
            "assertion" to UserAssertion.issue(mapOf("sub" to uid.toString(), "name" to u["PFullName"], "phone" to u["pTel"], "email" to u["email"])),
        )
    }

    private fun profile(uid: Int, tbID: Int?, token: String?): Map<String, Any?> {
        val u = user(uid)
        return linkedMapOf<String, Any?>("code" to 200, "tbID" to tbID) +
            PROFILE_KEYS.associateWith { u[it] } + ("avatar" to null) + ("token" to token)
    }

    // ---- office pass-through paths (dowaoffice.request / dowaoffice.upload) ----

    private fun office(c: StubCall, path: String) {
        val uid = session(c).first
        val unit = user(uid)["OId"]
        val answer: Any? = when {
            path == "mail/list" -> get(c) { mails.filter { it["to"] == uid.toLong() }.map { it - "body" } }
            path == "mail/detail" -> get(c) {
                mails.firstOrNull { it["eID"].toString() == c.query["eID"] && (it["to"] == uid.toLong() || it["from"] == uid.toLong()) }
                    ?: throw notFound("No such mail.")
            }
            path == "mail/send" -> post(c) {
                val m = body(c)
                val to = (m["to"] as? Number)?.toLong()?.takeIf { t -> users.any { it["UId"] == t } } ?: throw notFound("No such recipient.")
                val eID = (mails.maxOf { (it["eID"] as Number).toLong() } + 1)
                mails += mapOf("eID" to eID, "to" to to, "from" to uid.toLong(), "title" to m["title"], "body" to m["body"])
                mapOf("code" to 200, "eID" to eID)
            }
            path == "document/list" -> get(c) {
                val q = c.query["q"].orEmpty()
                documents.filter { it["OId"] == unit && it["title"].toString().contains(q, ignoreCase = true) }.map { it - "steps" }
            }
            path == "document/progress" -> get(c) {
                documents.firstOrNull { it["arcID"].toString() == c.query["arcID"] && it["OId"] == unit }
                    ?.let { mapOf("arcID" to it["arcID"], "steps" to it["steps"]) } ?: throw notFound("No such document.")
            }
            path == "document/upload" -> post(c) {
                val fields = multipart(c)
                val d = fields["data"]?.let { unseal(it) } ?: throw StubError(400, "INVALID_REQUEST", "No data field.")
                val arcID = documents.maxOf { (it["arcID"] as Number).toLong() } + 1
                documents += mapOf("arcID" to arcID, "OId" to unit, "title" to d["title"], "steps" to listOf("Received"))
                mapOf("code" to 200, "arcID" to arcID)
            }
            else -> throw notFound("No such path: $path")
        }
        reply(c, answer)
    }

    // ---- plumbing ----

    /** The user and device of the request's session token; 401 without a live one. */
    private fun session(c: StubCall): Pair<Int, Int> =
        token(c)?.let { tokens[it] } ?: throw StubError(401, "UNAUTHORIZED", "The session has ended.")

    private fun token(c: StubCall): String? = c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    private fun newToken(uid: Int, tbID: Int) = ByteArray(20).also { RNG.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }.also { tokens[it] = uid to tbID }

    private fun user(uid: Int) = users.first { uid(it) == uid }
    private fun uid(u: Map<String, Any?>) = (u["UId"] as Number).toInt()

    /** A sealed account request `{"data": base64(AES(JSON))}`; anything else is a 400 with a status message. */
    private fun open(c: StubCall): Map<String, Any?> =
        (c.json()["data"] as? String)?.let { unseal(it) } ?: throw StubError(400, "INVALID_REQUEST", "The request is not sealed.")

    /** A POST body: sealed `{"data": …}` or the raw JSON. */
    private fun body(c: StubCall): Map<String, Any?> = c.json().let { j -> (j["data"] as? String)?.let { unseal(it) } ?: j }

    @Suppress("UNCHECKED_CAST")
    private fun unseal(s: String): Map<String, Any?>? =
        runCatching { StubJson.parse(OfficeCipher.open(s)) as Map<String, Any?> }.getOrNull()
            ?: runCatching { StubJson.parse(s) as Map<String, Any?> }.getOrNull()

    /** Answers as the office server does: the JSON sealed, as a JSON string. */
    private fun reply(c: StubCall, value: Any?) =
        c.send(200, ("\"" + OfficeCipher.seal(StubJson.stringify(value)) + "\"").toByteArray(), "application/json; charset=utf-8")

    /** The text fields of a `multipart/form-data` body. */
    private fun multipart(c: StubCall): Map<String, String> {
        val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: throw StubError(400, "INVALID_REQUEST", "Not a multipart body.")
        return String(c.body, Charsets.UTF_8).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    private fun notFound(message: String) = StubError(404, "NOT_FOUND", message)

    private inline fun <T> get(c: StubCall, block: () -> T): T = if (c.method == "GET") block() else notAllowed()
    private inline fun <T> post(c: StubCall, block: () -> T): T = if (c.method == "POST") block() else notAllowed()
    private fun notAllowed(): Nothing = throw StubError(405, "METHOD_NOT_ALLOWED", "Method not allowed.")

    companion object {
        const val PORT = 18602
        private val RNG = SecureRandom()
        private val PROFILE_KEYS = listOf("UId", "UName", "PFullName", "OId", "OName", "PoName", "pTel", "requireWEBverify", "archiveOptions")

        /** Runs the stand-in until the process ends: `OfficeAccountStub [port] [dataDir]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = OfficeAccountStub(args.getOrNull(0)?.toInt() ?: PORT, File(args.getOrNull(1) ?: "stubs/office")).start()
            println("Office account stand-in on http://127.0.0.1:${stub.port}/")
            Thread.currentThread().join()
        }
    }
}
