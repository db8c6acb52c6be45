/*
 * Stand-in for the PBX the voice feature talks to: a SIP registrar and proxy over a secure
 * WebSocket (RFC 7118) on 127.0.0.1:18603, with an RTP echo over UDP for the audio.
 *
 * - TLS with the self-signed certificate in stubs/sip/server.p12 (sup.pbx.example,
 *   sip.pbx.example); the app trusts it in test runs through its extra roots
 *   (src/test/resources/extra_roots.pem).
 * - The app's URL (wss://sup.pbx.example/...) names no port: while the stand-in runs, the JVM's
 *   ProxySelector sends that host through this port as an HTTP proxy (CONNECT), so the code's URL
 *   stays.
 * - REGISTER with MD5 digest (401) against [accounts] (user -> password, i.e. the session token),
 *   OPTIONS, INVITE from the app with proxy digest (407) to a number in [numbers] (ringing, then
 *   answer with an RTP echo, or busy), 404 for other numbers, CANCEL, ACK, BYE, and [call] for an
 *   INVITE to a registered user. Each call notes the DTMF keys it hears and whether the last audio was silence.
 */
package stubs.sip

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Acts as a PBX for the voice feature over loopback, driven by start(), which must come before
 * stop() because stop() uses the listening socket that start() creates. Each connection passes
 * through serve() and Flow.run(), and every SIP message it carries goes to onMessage() under this
 * object's lock, which also guards the bindings, nonces and calls shared by the connection, timer
 * and test threads. Each Call opens its own loopback UDP socket and echo thread as soon as it is
 * built, and stop() closes those sockets and puts back the JVM-wide ProxySelector that start()
 * replaced.
 */
class SipStandIn(
    /** The password (the session token) of a SIP user, or null for an unknown one. */
    private val accounts: (String) -> String?,
    /** Numbers the app may dial: what each one does. */
    private val numbers: Map<String, Answer> = mapOf("1001" to Answer.Answer, "1002" to Answer.Busy, "1003" to Answer.Ring),
    private val port: Int = PORT,
) {
    enum class Answer { Answer, Busy, Ring }

    /** One call through the stand-in, in either direction. */
    inner class Call(val callId: String, val number: String) {
        @Volatile var status = 0            // final status of the INVITE
        @Volatile var acked = false
        @Volatile var ended = false         // a BYE or CANCEL went through
        @Volatile var echoed = 0            // RTP datagrams sent back
        @Volatile var silent = true         // the last audio datagram carried only G.711 silence
        val digits = StringBuffer()         // DTMF keys heard (RFC 4733 events, one per key)
        internal var invite: Msg? = null
        internal var flow: Flow? = null
        internal var localTag = token()
        internal var remoteTarget = ""
        internal var toHeader = ""
        internal var fromHeader = ""
        internal var cseq = 1L
        internal val rtp = DatagramSocket(0, LOOPBACK)

        init {
            Thread({
                val buf = ByteArray(2048)
                while (!rtp.isClosed) {
                    val p = DatagramPacket(buf, buf.size)
                    try { rtp.receive(p) } catch (e: Exception) { return@Thread }
                    if (buf[1].toInt() and 0x7F == 101) { if (buf[1] < 0) digits.append("0123456789*#"[buf[12].toInt()]) }
                    else silent = (12 until p.length).all { buf[it] == 0xFF.toByte() || buf[it] == 0xD5.toByte() }
                    rtp.send(DatagramPacket(buf, p.length, p.socketAddress)); echoed++
                }
            }, "sip-standin-rtp").apply { isDaemon = true; start() }
        }

        internal fun sdp() = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=standin\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" +
            "m=audio ${rtp.localPort} RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n"

        /** Incoming call: hang up with BYE once answered, or CANCEL while it rings. */
        fun hangup() = synchronized(this@SipStandIn) {
            val inv = invite ?: return
            val f = flow ?: return
            if (status in 200..299) {
                f.send(request("BYE", remoteTarget, callId, ++cseq, toHeader, fromHeader))
            } else if (status == 0) {
                f.send(Msg("CANCEL ${inv.uri} SIP/2.0", inv.headers.filter { it.first in setOf("Via", "From", "To", "Call-ID") }
                    .toMutableList().apply { add("CSeq" to "${inv.cseq} CANCEL") }))
            }
            ended = true
        }
    }

    private val random = SecureRandom()
    private val bindings = HashMap<String, Flow>()
    private val nonces = HashSet<String>()
    private val calls = HashMap<String, Call>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "sip-standin-timer").apply { isDaemon = true } }
    private lateinit var server: ServerSocket
    private lateinit var tls: SSLContext
    private var previousProxy: ProxySelector? = null

    fun start(): SipStandIn {
        tls = SSLContext.getInstance("TLS").apply {
            val ks = KeyStore.getInstance("PKCS12")
            java.io.File("stubs/sip/server.p12").inputStream().use { ks.load(it, PASS) }
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }.keyManagers, null, null)
        }
        server = ServerSocket(port, 50, LOOPBACK)
        Thread({
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { return@Thread }
                Thread({ runCatching { serve(s) }; runCatching { s.close() } }, "sip-standin-ws").apply { isDaemon = true; start() }
            }
        }, "sip-standin").apply { isDaemon = true; start() }
        val previous = ProxySelector.getDefault()
        previousProxy = previous
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host.equals(WS_HOST, true)) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(LOOPBACK, port)))
                else previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        return this
    }

    fun stop() {
        ProxySelector.setDefault(previousProxy)
        runCatching { server.close() }
        synchronized(this) { bindings.values.toSet().forEach { it.close() }; calls.values.forEach { it.rtp.close() } }
        timer.shutdownNow()
    }

    @Synchronized fun registered(user: String): Boolean = bindings.containsKey(user)

    @Synchronized fun callFor(number: String): Call? = calls.values.lastOrNull { it.number == number }

    /** Sends an INVITE from [from] (with display [name]) to the registered [user]. */
    @Synchronized fun call(user: String, from: String, name: String? = null): Call {
        val flow = bindings[user] ?: error("$user is not registered")
        val c = Call(token() + "@standin", user)
        c.flow = flow
        c.fromHeader = (name?.let { "\"$it\" " } ?: "") + "<sip:$from@$DOMAIN>;tag=${c.localTag}"
        c.toHeader = "<sip:$user@$DOMAIN>"
        c.remoteTarget = flow.contact ?: "sip:$user@$DOMAIN"
        val inv = request("INVITE", c.remoteTarget, c.callId, c.cseq, c.fromHeader, c.toHeader, c.sdp())
        inv.headers.add("Contact" to "<sip:$from@$DOMAIN;transport=ws>")
        inv.headers.add("Content-Type" to "application/sdp")
        c.invite = inv
        calls[c.callId] = c
        flow.send(inv)
        return c
    }

    // --- WebSocket transport ---

    /** One WebSocket connection: the flow a registration is bound to. */
    internal inner class Flow(private val input: InputStream, private val output: OutputStream, private val socket: Socket) {
        var contact: String? = null

        fun send(m: Msg) {
            val data = m.encode()
            synchronized(output) { runCatching { output.write(frameHead(1, data.size)); output.write(data); output.flush() } }
        }

        fun close() = runCatching { socket.close() }

        private fun frameHead(opcode: Int, len: Int): ByteArray = ByteArrayOutputStream().apply {
            write(0x80 or opcode)
            when {
                len < 126 -> write(len)
                len < 65536 -> { write(126); write(len shr 8); write(len and 0xFF) }
                else -> { write(127); for (i in 7 downTo 0) write(((len.toLong() shr (8 * i)) and 0xFF).toInt()) }
            }
        }.toByteArray()

        fun run() {
            val message = ByteArrayOutputStream()
            while (true) {
                val b0 = input.read(); if (b0 < 0) return
                val b1 = input.read(); if (b1 < 0) return
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
                else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or input.read().toLong() } }
                // A client frame without a mask is accepted here, unlike RFC 6455, which requires
                // a server to close the connection when a client frame arrives unmasked.
                val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
                val payload = input.readNBytes(len.toInt())
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (b0 and 0x0F) {
                    0, 1, 2 -> {
                        message.write(payload)
                        if (b0 and 0x80 != 0) { Msg.parse(message.toString(Charsets.UTF_8))?.let { onMessage(this, it) }; message.reset() }
                    }
                    8 -> { synchronized(output) { output.write(frameHead(8, payload.size)); output.write(payload); output.flush() }; return }
                    9 -> synchronized(output) { output.write(frameHead(10, payload.size)); output.write(payload); output.flush() }
                }
            }
        }
    }

    private fun serve(raw: Socket) {
        // An HTTP proxy tunnel: CONNECT host:port, then TLS inside it.
        if (!readHead(raw.getInputStream()).startsWith("CONNECT ")) return
        raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); raw.getOutputStream().flush()
        val sock = tls.socketFactory.createSocket(raw, WS_HOST, 443, true) as SSLSocket
        sock.useClientMode = false
        val input = sock.inputStream.buffered()
        val output = sock.outputStream
        val head = readHead(input)
        val key = head.lines().firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: sip\r\n\r\n").toByteArray())
        output.flush()
        val flow = Flow(input, output, sock)
        try { flow.run() } finally { synchronized(this) { bindings.values.removeAll { it === flow } } }
    }

    private fun readHead(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (!out.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read(); if (b < 0) break; out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1)
    }

    // --- SIP ---

    @Synchronized
    private fun onMessage(flow: Flow, m: Msg) {
        if (m.status != 0) return onResponse(m)
        when (m.method) {
            "REGISTER" -> register(flow, m)
            "OPTIONS" -> flow.send(response(m, 200, "OK"))
            "INVITE" -> invite(flow, m)
            "ACK" -> calls[m.callId]?.acked = true
            "CANCEL" -> {
                flow.send(response(m, 200, "OK"))
                val c = calls[m.callId] ?: return
                if (c.status == 0) { c.status = 487; c.ended = true; flow.send(response(c.invite!!, 487, "Request Terminated", c.localTag)) }
            }
            "BYE" -> { flow.send(response(m, 200, "OK")); calls[m.callId]?.let { it.ended = true; it.rtp.close() } }
            else -> flow.send(response(m, 405, "Method Not Allowed"))
        }
    }

    private fun register(flow: Flow, m: Msg) {
        val user = m.header("To")?.let(::userOf).orEmpty()
        if (accounts(user) == null) return flow.send(response(m, 404, "Not Found"))
        if (!authorized(m, "Authorization", user)) {
            return flow.send(response(m, 401, "Unauthorized").apply { headers.add("WWW-Authenticate" to challenge()) })
        }
        val contact = m.header("Contact").orEmpty()
        val expires = m.header("Expires")?.trim()?.toIntOrNull()
            ?: Regex("expires=(\\d+)").find(contact)?.groupValues?.get(1)?.toInt() ?: 600
        // Each user has only one binding, the latest connection, and a new REGISTER replaces it.
        // An RFC 3261 registrar keeps several contacts per address of record instead.
        if (expires == 0) bindings.remove(user) else { bindings[user] = flow; flow.contact = uriOf(contact) }
        flow.send(response(m, 200, "OK").apply {
            if (expires > 0) headers.add("Contact" to contact.replace(Regex(";expires=\\d+"), "") + ";expires=$expires")
            headers.add("Expires" to expires.toString())
        })
    }

    private fun invite(flow: Flow, m: Msg) {
        calls[m.callId]?.let { if (it.invite?.branch == m.branch) return } // a resend
        val user = m.header("From")?.let(::userOf).orEmpty()
        if (accounts(user) == null || !authorized(m, "Proxy-Authorization", user)) {
            return flow.send(response(m, 407, "Proxy Authentication Required", token()).apply { headers.add("Proxy-Authenticate" to challenge()) })
        }
        val number = userOf(m.uri)
        val answer = numbers[number] ?: return flow.send(response(m, 404, "Not Found", token()))
        if (answer == Answer.Busy) return flow.send(response(m, 486, "Busy Here", token()))
        val c = Call(m.callId, number)
        c.invite = m; c.flow = flow
        calls[m.callId] = c
        flow.send(response(m, 100, "Trying"))
        flow.send(response(m, 180, "Ringing", c.localTag))
        if (answer == Answer.Answer) timer.schedule({
            synchronized(this) {
                if (c.status != 0) return@synchronized
                c.status = 200
                flow.send(response(m, 200, "OK", c.localTag).apply {
                    headers.add("Contact" to "<sip:$number@$DOMAIN;transport=ws>")
                    headers.add("Content-Type" to "application/sdp")
                    body = c.sdp()
                })
            }
        }, RING_MS, TimeUnit.MILLISECONDS)
    }

    private fun onResponse(r: Msg) {
        val c = calls[r.callId] ?: return
        if (r.cseqMethod != "INVITE" || r.status < 200) return
        c.status = r.status
        c.toHeader = r.header("To") ?: c.toHeader
        r.header("Contact")?.let { c.remoteTarget = uriOf(it) }
        val inv = c.invite ?: return
        // 2xx: a new ACK to the Contact; other finals: the ACK of the INVITE's transaction.
        val ack = if (r.status in 200..299) request("ACK", c.remoteTarget, c.callId, inv.cseq, c.fromHeader, c.toHeader)
        else Msg("ACK ${inv.uri} SIP/2.0", mutableListOf("Via" to inv.header("Via")!!, "From" to c.fromHeader,
            "To" to c.toHeader, "Call-ID" to c.callId, "CSeq" to "${inv.cseq} ACK"))
        c.flow?.send(ack)
        if (r.status !in 200..299) c.ended = true
    }

    private fun challenge(): String {
        val nonce = token(); nonces += nonce
        return "Digest realm=\"$DOMAIN\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5"
    }

    /** Checks the digest in [header] (RFC 2617 / 7616, MD5, qop auth or none) for [user]. */
    private fun authorized(m: Msg, header: String, user: String): Boolean {
        val value = m.header(header)?.trim()?.takeIf { it.startsWith("Digest", true) } ?: return false
        val p = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))""").findAll(value.substring(6))
            .associate { it.groupValues[1].lowercase() to (it.groups[3]?.value ?: it.groupValues[2]) }
        if (p["username"] != user || p["nonce"] !in nonces) return false
        val ha1 = md5("$user:${p["realm"]}:${accounts(user)}")
        val ha2 = md5("${m.method}:${p["uri"]}")
        val expected = if (p["qop"] != null) md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
        else md5("$ha1:${p["nonce"]}:$ha2")
        return expected == p["response"]
    }

    private fun request(method: String, uri: String, callId: String, cseq: Long, from: String, to: String, body: String = "") =
        Msg("$method $uri SIP/2.0", mutableListOf(
            "Via" to "SIP/2.0/WSS standin.invalid;branch=z9hG4bK${token()}", "Max-Forwards" to "70",
            "From" to from, "To" to to, "Call-ID" to callId, "CSeq" to "$cseq $method"), body)

    private fun response(req: Msg, status: Int, reason: String, tag: String? = null): Msg {
        val r = Msg("SIP/2.0 $status $reason")
        req.headers.filter { it.first.equals("Via", true) }.forEach { r.headers.add("Via" to it.second) }
        req.header("From")?.let { r.headers.add("From" to it) }
        req.header("To")?.let { r.headers.add("To" to if (tag != null && !it.contains(";tag=")) "$it;tag=$tag" else it) }
        r.headers.add("Call-ID" to req.callId)
        req.header("CSeq")?.let { r.headers.add("CSeq" to it) }
        return r
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun token() = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A SIP message as the stand-in reads and writes it. */
    internal class Msg(val start: String, val headers: MutableList<Pair<String, String>> = mutableListOf(), var body: String = "") {
        val status get() = if (start.startsWith("SIP/2.0")) start.split(' ')[1].toInt() else 0
        val method get() = start.substringBefore(' ')
        val uri get() = start.split(' ')[1]
        val callId get() = header("Call-ID").orEmpty()
        val cseq get() = header("CSeq")!!.trim().substringBefore(' ').toLong()
        val cseqMethod get() = header("CSeq")!!.trim().substringAfter(' ')
        val branch get() = header("Via")?.substringAfter("branch=")?.substringBefore(';')

        fun header(name: String) = headers.firstOrNull { norm(it.first) == norm(name) }?.second

        fun encode(): ByteArray {
            val b = body.toByteArray()
            val sb = StringBuilder(start).append("\r\n")
            headers.forEach { sb.append(it.first).append(": ").append(it.second).append("\r\n") }
            sb.append("Content-Length: ").append(b.size).append("\r\n\r\n")
            return sb.toString().toByteArray() + b
        }

        companion object {
            private val COMPACT = mapOf("v" to "via", "f" to "from", "t" to "to", "i" to "call-id", "m" to "contact",
                "l" to "content-length", "c" to "content-type")
            private fun norm(n: String) = n.trim().lowercase().let { COMPACT[it] ?: it }

            fun parse(text: String): Msg? {
                val sep = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
                val lines = text.substring(0, sep).split("\r\n")
                val m = Msg(lines[0])
                lines.drop(1).filter { ':' in it }.forEach { m.headers.add(it.substringBefore(':').trim() to it.substringAfter(':').trim()) }
                m.headers.removeAll { norm(it.first) == "content-length" }
                m.body = text.substring(sep + 4)
                return m
            }
        }
    }

    companion object {
        const val PORT = 18603
        const val DOMAIN = "sip.pbx.example"
        const val WS_HOST = "sup.pbx.example"
        /** How long a number that answers rings first. */
        const val RING_MS = 300L
        private val PASS = "standin".toCharArray()
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")

        fun uriOf(h: String) = if ('<' in h) h.substringAfter('<').substringBefore('>') else h.trim().substringBefore(';')
        fun userOf(h: String) = uriOf(h).substringAfter(':').substringBefore('@').substringBefore(';')
    }
}
