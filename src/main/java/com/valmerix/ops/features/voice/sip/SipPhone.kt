/*
 * Runs a one-line SIP phone: it registers an account with a SIP server over UDP or a WebSocket,
 * places or takes one call at a time, and drives an RTP audio leg for that call. Public calls and
 * received messages are all relaunched onto one coroutine scope backed by a single "sip" thread,
 * so its coroutines never mutate call, transaction or registration state concurrently. UDP
 * datagrams arrive on a daemon reader thread and WebSocket frames on the listener's callback
 * thread; both only parse the message and hand it to that scope. Requests go out through
 * transact(), which records a ClientTx keyed by branch and method so onResponse can complete it.
 * Call progress flows from the mutable Call into the call flow through publish(), while
 * registerLoop() keeps the binding fresh and reports to the registration flow.
 */
package com.valmerix.ops.features.voice.sip

import android.util.Log
import com.valmerix.ops.features.voice.media.RtpAudio
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The phone: a SIP user agent over UDP or a WebSocket, an RTP audio leg, and a
 * small call state machine.
 *
 * `setOnline()` registers and keeps the binding fresh; `dial()` places a call;
 * registration and call state are exposed as flows for the UI.
 */
class SipPhone(
    private val host: String,
    private val port: Int,
    /** The signed-in account, or null before login / before a number is chosen. */
    private val credentials: () -> Credentials?,
    /** WebSocket URL to carry SIP over; null or blank keeps SIP over UDP. */
    private val wsUrl: String? = null,
) {
    /**
     * The user part becomes the address-of-record and Contact user; the password only feeds the
     * digest answer to a 401 or 407.
     */
    data class Credentials(val user: String, val password: String)

    /**
     * Registering shows only while a round runs and the phone is not already Registered;
     * NotAllowed (403/404) and AuthFailed stop the loop, while Failed is retried with back-off.
     */
    enum class Registration { Off, Registering, Registered, NotAllowed, AuthFailed, Failed }
    /**
     * An incoming call starts at Incoming and an outgoing one at Dialing, which moves to Ringing
     * on a 180 or 183; both reach Active when answered and Ended once end() runs.
     */
    enum class Phase { Incoming, Dialing, Ringing, Active, Ended }

    /** A call in progress. Mutable state lives on [scope]; the UI reads [call]. */
    data class CallSnapshot(
        val id: String,
        val incoming: Boolean,
        val number: String,
        val name: String?,
        val phase: Phase,
        /** Wall-clock ms when the two sides were first connected; null until then. */
        val connectedAt: Long? = null,
        val muted: Boolean = false,
        /** The remote end already plays media (180/183 with SDP) before answering. */
        val earlyMedia: Boolean = false,
        /** Why the call ended, for the UI; null while it is alive. */
        val endReason: String? = null,
        /** Who is on the line, read from the `X-Dws-Customer-*` headers of an incoming INVITE. */
        val info: String? = null,
    )

    /**
     * Every coroutine on scope runs on this one thread, which is why the plain vars and HashMaps
     * below carry no locking.
     */
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "sip") }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val _registration = MutableStateFlow(Registration.Off)
    val registration: StateFlow<Registration> = _registration.asStateFlow()

    private val _call = MutableStateFlow<CallSnapshot?>(null)
    /** The current call, or null once it has been fully cleaned up. */
    val call: StateFlow<CallSnapshot?> = _call.asStateFlow()

    /**
     * Fixed at construction; send(), via(), contact() and the retransmission timers all branch on
     * it.
     */
    private val useWs = !wsUrl.isNullOrBlank()
    /**
     * A random host under the reserved .invalid domain names this side in Via and Contact over the
     * WebSocket, where a local IP and port would be meaningless to the server.
     */
    private val wsHost = SipMessage.token(6) + ".invalid"
    private var socket: DatagramSocket? = null      // SIP over UDP
    private var server: InetSocketAddress? = null
    /**
     * Non-null from newWebSocket() until disconnectWs() or lost() clears it; lost() compares
     * against it to ignore drops of a socket that was already replaced.
     */
    @Volatile
    private var ws: WebSocket? = null                // signaling, when wsUrl is set
    /**
     * The result of the open attempt in progress; connect() reuses it while it is not completed,
     * so two callers wait on one socket instead of opening two.
     */
    private var wsOpen: CompletableDeferred<Boolean>? = null
    /**
     * True only after the open handshake finished within the timeout; connect() returns at once
     * when this and ws are both set.
     */
    @Volatile
    private var wsReady = false
    /**
     * Stays the wildcard until locate() learns the address of the route to the server.
     */
    private var localIp = "0.0.0.0"
    /**
     * Set only from a non-private received= in the Via of a 2xx to REGISTER; mediaIp prefers it
     * over localIp.
     */
    private var publicIp: String? = null
    /**
     * Call-ID, From tag and CSeq counter live as long as the object, so every REGISTER (refresh,
     * re-authentication and the unregister) belongs to one registration; regCseq only grows.
     */
    private val regCallId = SipMessage.token(12) + "@harbora"
    private val regTag = SipMessage.token(6)
    private var regCseq = 0L
    /**
     * Set on each 2xx to REGISTER and not cleared here; keepAlive() sends nothing until it is set,
     * and re-INVITE and answer Contacts use it.
     */
    private var registeredUser: String? = null
    /**
     * The register loop or the unregister job; each new start cancels the previous one.
     */
    private var regJob: Job? = null
    /**
     * What the caller asked for: registerLoop exits and lost() stops reconnecting while it is
     * false.
     */
    private var wantOnline = false

    /**
     * The one call in progress; a second INVITE gets 486 and startDial does nothing while this is
     * set.
     */
    private var current: Call? = null
    /**
     * Open client transactions keyed by branch|method, added by transact() before its first send
     * and removed in its finally.
     */
    private val txs = HashMap<String, ClientTx>()
    /**
     * Calls whose final response to an INVITE is being resent until the ACK comes, keyed by
     * Call-ID.
     */
    private val awaitingAck = HashMap<String, Call>()

    /**
     * Dialog and media state of one call, changed on the sip thread and copied into a CallSnapshot
     * by publish().
     */
    private inner class Call(
        val callId: String,
        val incoming: Boolean,
        val number: String,
        val name: String?,
    ) {
        val localTag = SipMessage.token(6)
        // Seconds since the epoch, passed to every Sdp.offer and Sdp.answer of this call so they
        // carry the same session value.
        val session = System.currentTimeMillis() / 1000
        var phase = if (incoming) Phase.Incoming else Phase.Dialing
        // Our own party header (From when dialing, To with our tag when called); remoteHeader
        // names the peer and remoteTarget is the URI that ACK and BYE are sent to.
        var localHeader = ""
        var remoteHeader = ""
        var remoteTarget = ""
        var cseq = 0L
        // The INVITE of this dialog: the received one for an incoming call, the latest sent one
        // for an outgoing call; CANCEL and the failure ACK copy its Via and CSeq.
        var invite: SipMessage? = null
        var inviteSource: InetSocketAddress? = null
        var remoteSdp: Sdp? = null
        // Replayed when the caller resends its INVITE.
        var lastResponse: SipMessage? = null
        // Resent when a 2xx to our INVITE arrives again after its transaction is gone.
        var ackFor2xx: SipMessage? = null
        // Whether the current INVITE has drawn any 1xx yet; a CANCEL goes out only after one, so
        // endByUser leaves it to onDialProgress otherwise.
        var provisional = false
        var cancelRequested = false
        var acked = false
        var audio: RtpAudio? = null
        var connectedAt: Long? = null
        var earlyMedia = false
        var muted = false
        var info: String? = null
        // Wall-clock ms from which silence is measured; drives the silent-call watchdog.
        var audioSince = 0L
    }

    private inner class ClientTx(
        val req: SipMessage,
        val invite: Boolean,
        val onProvisional: (SipMessage) -> Unit,
    ) {
        /**
         * Responses are matched on the Via branch plus the CSeq method, so a CANCEL that copies
         * the INVITE's branch still gets its own entry.
         */
        val key = req.branch + "|" + req.method
        val done = CompletableDeferred<SipMessage>()
        var provisional = false
    }

    // --- public API ---

    fun setOnline(online: Boolean) {
        // Runs on the sip thread, so it is ordered with every other state change.
        scope.launch {
            if (!online) {
                wantOnline = false; regJob?.cancel()
                val wasRegistered = _registration.value == Registration.Registered
                _registration.value = Registration.Off
                // A binding left on the server would still route calls here: remove it
                // (best-effort), then release the WebSocket. A later setOnline(true) cancels this.
                regJob = scope.launch {
                    // register(0) asks the server to drop the binding; any failure is swallowed.
                    if (wasRegistered) runCatching { register(0) }
                    disconnectWs()
                }
                return@launch
            }
            // Already online with a live register loop (one waiting out its back-off included).
            if (wantOnline && regJob?.isActive == true) return@launch
            wantOnline = true
            // Registered or Registering means a round is done or under way; otherwise cancel
            // whatever regJob holds (a pending unregister, say) and start a fresh loop.
            if (_registration.value == Registration.Registered ||
                _registration.value == Registration.Registering) return@launch
            regJob?.cancel()
            regJob = scope.launch { registerLoop() }
        }
    }

    /** Register again now instead of waiting for the refresh timer. */
    fun refresh() {
        // Cancelling the loop mid-wait skips the rest of the keep-alive delay; the new loop
        // registers at once and, if already Registered, keeps that state during the round.
        scope.launch {
            if (!wantOnline) return@launch
            regJob?.cancel()
            regJob = scope.launch { registerLoop() }
        }
    }

    /**
     * Dial. [line], when it is 1 to 20 digits, is sent as the `X-Dws-Line`
     * header; anything else is dropped.
     */
    fun dial(number: String, name: String?, line: String? = null) = scope.launch {
        // Trimming comes first, so " 123 " dials "123"; a line like "12a" fails LINE and no
        // X-Dws-Line header is sent at all.
        startDial(number.trim(), name, line?.trim()?.takeIf { it.matches(LINE) })
    }

    /**
     * Answering only acts on an incoming call that still rings; hangup leaves the choice of
     * decline, cancel or BYE to endByUser.
     */
    fun answer() = scope.launch { current?.takeIf { it.incoming && it.phase == Phase.Incoming }?.let(::answerCall) }
    fun hangup() = scope.launch { current?.let(::endByUser) }
    /**
     * The flag is kept on the call so an RtpAudio created later by startAudio picks it up, and the
     * snapshot is republished.
     */
    fun setMuted(muted: Boolean) = scope.launch {
        val c = current ?: return@launch
        c.muted = muted; c.audio?.muted = muted; publish(c)
    }
    /**
     * Digits are only sent while the call is Active.
     */
    fun dtmf(digit: Char) = scope.launch { current?.takeIf { it.phase == Phase.Active }?.audio?.dtmf(digit) }

    // --- registration ---

    private fun ensureSocket(): DatagramSocket = socket?.takeIf { !it.isClosed }
        ?: DatagramSocket(0).also { sock ->
            socket = sock
            // Each new socket gets its own daemon reader, which ends when that socket closes;
            // contact() and via() also call ensureSocket(), so they read the port of the live
            // socket.
            Thread({ receiveLoop(sock) }, "sip-in").apply { isDaemon = true; start() }
        }

    // Resolve the SIP host and learn the local address of the route to it.
    private fun locate(): InetSocketAddress {
        // A failed DNS lookup throws; connect() records it as not located.
        val addr = InetSocketAddress(InetAddress.getByName(host), port)
        server = addr
        val ip = runCatching {
            // Connecting a UDP socket sends nothing but makes the system pick the outgoing
            // interface, whose address is read back.
            DatagramSocket().use { it.connect(addr); it.localAddress.hostAddress }
        }.getOrNull()
        // A wildcard answer leaves the previous localIp in place.
        if (ip != null && ip != "0.0.0.0" && ip != "::") localIp = ip
        return addr
    }

    // Bring the signaling transport up: open (or reuse) the WebSocket, or bind the
    // UDP socket.
    private suspend fun connect(): Boolean {
        // Over UDP a failed lookup fails the connect; over a WebSocket only the socket matters and
        // located is not used.
        val located = runCatching { locate() }.isSuccess
        if (!useWs) {
            ensureSocket()
            return located
        }
        if (ws != null && wsReady) return true
        // Reuse an open attempt still in progress; otherwise start one whose listener completes d.
        val pending = wsOpen?.takeIf { !it.isCompleted } ?: CompletableDeferred<Boolean>().also { d ->
            wsOpen = d
            val request = Request.Builder()
                .url(wsUrl!!).header("Sec-WebSocket-Protocol", "sip").build()
            ws = wsClient.newWebSocket(request, WsListener(d))
        }
        // Null after 10 s, true from onOpen, false from a failure or close; both null and false
        // tear the socket down.
        val opened = withTimeoutOrNull(10_000) { pending.await() }
        if (opened != true || ws == null) {
            Log.w(TAG, "WebSocket $wsUrl: ${if (opened == null) "no answer in 10 s" else "could not open"}")
            disconnectWs(); return false
        }
        wsReady = true
        return true
    }

    /**
     * Clearing ws before close() makes the listener's lost() see a replaced socket and skip
     * reconnecting.
     */
    private fun disconnectWs() {
        val sock = ws ?: return
        ws = null; wsReady = false; wsOpen = null
        runCatching { sock.close(1000, null) }
    }

    /**
     * Tied to one open attempt's deferred; complete() ignores later calls, so a drop after onOpen
     * leaves the connect result as it was.
     */
    private inner class WsListener(private val opened: CompletableDeferred<Boolean>) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "WebSocket open: $wsUrl")
            opened.complete(true)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = deliver(text.toByteArray())
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = deliver(bytes.toByteArray())

        /**
         * Parses on the callback thread and relaunches onto scope, so handling runs on the sip
         * thread like UDP input.
         */
        private fun deliver(data: ByteArray) {
            val msg = SipMessage.parse(data, data.size) ?: return
            // Replies go back over the WebSocket; the address only stands in for the sender.
            val src = server ?: InetSocketAddress.createUnresolved(host, 443)
            Log.i(TAG, "<- ws ${msg.startLine} (${msg.cseqMethod})")
            scope.launch { handleReceivedMessage(msg, src) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal close so the socket goes on to onClosed.
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, "closed $code")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WebSocket failure (HTTP ${response?.code ?: "-"}): ${t.javaClass.simpleName}: ${t.message}")
            lost(webSocket, t.message ?: "failure")
        }

        private fun lost(webSocket: WebSocket, why: String) {
            // Wakes a connect() that is still waiting on this socket, with false.
            opened.complete(false)
            scope.launch {
                if (ws !== webSocket) return@launch // a replaced socket; its drop means nothing
                Log.w(TAG, "WebSocket lost: $why")
                ws = null; wsReady = false; wsOpen = null
                // The registration lives on the WebSocket: register again over a new one.
                if (wantOnline && scope.isActive && _registration.value != Registration.Off &&
                    _registration.value != Registration.Registering) {
                    regJob?.cancel()
                    regJob = scope.launch { registerLoop() }
                }
            }
        }
    }

    /**
     * One buffer serves every datagram; parse gets the received length, so bytes left from a
     * longer earlier packet are ignored.
     */
    private fun receiveLoop(sock: DatagramSocket) {
        val buf = ByteArray(65535)
        while (!sock.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            // Any receive error ends this reader; ensureSocket() starts a new one with the next
            // socket.
            try { sock.receive(packet) } catch (e: Exception) {
                return // socket closed
            }
            val msg = SipMessage.parse(buf, packet.length) ?: continue
            val src = packet.socketAddress as InetSocketAddress
            Log.i(TAG, "<- $src ${msg.startLine} (${msg.cseqMethod})")
            scope.launch { handleReceivedMessage(msg, src) }
        }
    }

    // A bad or unexpected message must never take down the phone: log it and keep listening.
    private fun handleReceivedMessage(msg: SipMessage, src: InetSocketAddress) {
        try {
            // Responses go to the transaction table, requests to the dialog logic.
            if (msg.isResponse) onResponse(msg) else onRequest(msg, src)
        } catch (t: Throwable) {
            Log.w(TAG, "SIP handling failed", t)
        }
    }

    private fun send(msg: SipMessage, to: InetSocketAddress? = server) {
        // Over a WebSocket the to address is ignored: everything goes on the one connection.
        if (useWs) {
            // OPTIONS keep-alives go unlogged, as one goes out every KEEPALIVE.
            if (msg.method != "OPTIONS") Log.i(TAG, "-> ws ${msg.startLine} (${msg.cseqMethod})")
            val sock = ws
            if (sock == null || !sock.send(msg.toString())) {
                Log.w(TAG, "SIP send failed: WebSocket not open")
            }
            return
        }
        // Over UDP, with no server located yet, the message is dropped without a log.
        if (to == null) return
        val bytes = msg.encode()
        if (msg.method != "OPTIONS") Log.i(TAG, "-> $to ${msg.startLine} (${msg.cseqMethod})")
        runCatching { ensureSocket().send(DatagramPacket(bytes, bytes.size, to)) }
            .onFailure { Log.w(TAG, "SIP send failed: ${it.message}") }
    }

    private fun contact(user: String): String =
        if (useWs) "<sip:$user@$wsHost;transport=ws>"
        else "<sip:$user@$localIp:${ensureSocket().localPort};transport=udp>"

    private fun via(branch: String): String =
        if (useWs) "SIP/2.0/WSS $wsHost;branch=$branch;rport"
        else "SIP/2.0/UDP $localIp:${ensureSocket().localPort};branch=$branch;rport"

    /** IP advertised in our SDP: the public address when known, else the local one. */
    private val mediaIp: String get() = publicIp ?: localIp

    /**
     * A fresh branch is used unless one is given; responses are matched on the branch of the Via
     * added first.
     */
    private fun request(
        method: String, uri: String, callId: String, cseq: Long, from: String, to: String,
        body: String = "", branch: String = SipMessage.newBranch(),
    ): SipMessage = SipMessage(startLine = "$method $uri SIP/2.0", body = body).also { m ->
        m.headers.add("Via" to via(branch))
        m.headers.add("Max-Forwards" to "70")
        m.headers.add("From" to from)
        m.headers.add("To" to to)
        m.headers.add("Call-ID" to callId)
        m.headers.add("CSeq" to "$cseq $method")
        m.headers.add("User-Agent" to USER_AGENT)
    }

    /** Client transaction: resends the request over UDP and waits for the final
     *  response; null when none arrives in time. */
    private suspend fun transact(req: SipMessage, onProvisional: (SipMessage) -> Unit = {}): SipMessage? {
        val isInvite = req.method == "INVITE"
        val tx = ClientTx(req, isInvite, onProvisional)
        // Registered before the first send so an early response finds it.
        txs[tx.key] = tx
        // The first send; over a WebSocket it is the only one.
        send(req)
        val retrans = scope.launch {
            if (useWs) return@launch // a WebSocket is reliable: nothing to resend
            // Over UDP a non-INVITE request is resent after 500, 1000, 2000, 4000, 4000 ms and so
            // on; an INVITE doubles without a cap and stops at the first provisional response.
            var interval = T1
            while (true) {
                delay(interval)
                if (isInvite && tx.provisional) return@launch
                send(req)
                interval = if (isInvite) interval * 2 else minOf(interval * 2, T2)
            }
        }
        // An INVITE waits 180 s for a final answer, ringing included; any other request 40 s.
        val timeout = if (isInvite) INVITE_TIMEOUT else 40_000L
        try {
            return withTimeoutOrNull(timeout) { tx.done.await() }
        } finally {
            // Runs on success, timeout and cancellation alike, so no resends or table entries
            // outlive the call.
            retrans.cancel()
            txs.remove(tx.key)
        }
    }

    private fun onResponse(res: SipMessage) {
        val tx = txs[res.branch + "|" + res.cseqMethod]
        // Keep-alive replies and other strays also land here and are dropped.
        if (tx == null) { // a repeated 2xx to our INVITE: acknowledge it again
            val c = current
            if (res.cseqMethod == "INVITE" && res.status in 200..299 && c != null &&
                c.callId == res.callId && c.ackFor2xx != null) send(c.ackFor2xx!!)
            return
        }
        // Provisionals call back and halt INVITE resends; the first final response wins, since
        // later complete() calls are ignored.
        if (res.status < 200) { tx.provisional = true; tx.onProvisional(res) } else tx.done.complete(res)
    }

    private suspend fun registerLoop() {
        // Failed rounds wait 5, 10, 20, 40, then 60 s each time; a success resets it to 5 s.
        var backoff = 5_000L
        while (scope.isActive && wantOnline) {
            if (_registration.value != Registration.Registered) _registration.value = Registration.Registering
            // Cancellation is rethrown; any other exception counts as a Failed round.
            val result = try { register(EXPIRES) } catch (e: CancellationException) {
                // Going offline or refresh() ended this round: the state is theirs to set.
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "REGISTER failed: ${e.message}"); null
            } ?: RegResult.Failed
            Log.i(TAG, "registration: $result (local $localIp:${socket?.localPort}, public ${publicIp ?: "?"})")
            when (result) {
                is RegResult.Ok -> {
                    _registration.value = Registration.Registered
                    backoff = 5_000
                    // Register again at 80% of the granted TTL, with keep-alives in between.
                    val refreshAt = System.currentTimeMillis() + result.expires * 800L
                    while (System.currentTimeMillis() < refreshAt) {
                        // The one-second floor keeps a near-zero remainder from spinning; the last
                        // wait may overshoot refreshAt by up to a second.
                        val delayMs = minOf(KEEPALIVE, refreshAt - System.currentTimeMillis()).coerceAtLeast(1000)
                        delay(delayMs)
                        keepAlive()
                    }
                }
                // NotAllowed and AuthFailed end the loop until setOnline(true) starts a new one or
                // refresh() runs.
                RegResult.NotAllowed -> { _registration.value = Registration.NotAllowed; return }
                RegResult.AuthFailed -> { _registration.value = Registration.AuthFailed; return }
                RegResult.Failed -> {
                    _registration.value = Registration.Failed
                    delay(backoff); backoff = minOf(backoff * 2, 60_000)
                }
            }
        }
    }

    private sealed interface RegResult {
        data class Ok(val expires: Int) : RegResult
        data object Failed : RegResult
        data object NotAllowed : RegResult
        data object AuthFailed : RegResult
    }

    /** A response timeout or a dead signaling socket counts as a transport
     *  failure, reported and retried the same as any failed REGISTER. */
    private suspend fun register(expires: Int): RegResult {
        // An absent account is reported as AuthFailed, so it is not retried.
        val creds = credentials() ?: run {
            // Not blocked by the network: there is no account to register with.
            Log.i(TAG, "no account: not signed in, or no MPS user name in the profile")
            return RegResult.AuthFailed
        }
        if (!connect()) return RegResult.Failed
        val registrar = "sip:$host"
        val aor = "<sip:${creds.user}@$host>"
        var auth: Pair<String, String>? = null
        repeat(3) {
            // Each attempt takes the next CSeq under the same Call-ID.
            regCseq += 1
            val req = request("REGISTER", registrar, regCallId, regCseq,
                from = "$aor;tag=$regTag", to = aor)
            req.headers.add("Contact" to contact(creds.user) + ";expires=$expires")
            req.headers.add("Expires" to expires.toString())
            auth?.let { req.headers.add(it) }
            // No response (or a dead signaling socket) is a transport failure.
            val res = transact(req) ?: return RegResult.Failed
            when (res.status) {
                in 200..299 -> {
                    // Learn the public address from Via received=, advertised as the media IP.
                    learnPublicAddress(res)
                    registeredUser = creds.user
                    // The TTL comes from Expires, else from expires= in the Contact: a Contact
                    // ending ;expires=30 gives 30, which coerceIn raises to 60.
                    var ttl = res.header("Expires")?.trim()?.toIntOrNull()
                    if (ttl == null) {
                        val m = Regex("expires=(\\d+)", RegexOption.IGNORE_CASE)
                            .find(res.header("Contact") ?: "")
                        ttl = m?.groupValues?.get(1)?.toIntOrNull()
                    }
                    // Without a granted TTL keep the requested one; either way within 60..3600 s.
                    return RegResult.Ok((ttl ?: expires).coerceIn(60, 3600))
                }
                // A challenge is answered once; a second challenge returns AuthFailed.
                401, 407 -> {
                    if (auth != null) return RegResult.AuthFailed // digest rejected
                    auth = authorization(res, "REGISTER", registrar, creds)
                        ?: return RegResult.AuthFailed
                }
                403, 404 -> return RegResult.NotAllowed
                else -> return RegResult.Failed
            }
        }
        return RegResult.AuthFailed
    }

    /**
     * Sends one OPTIONS with a new Call-ID and tag, outside any transaction; nothing waits for the
     * reply, which onResponse finds no transaction for and drops.
     */
    private fun keepAlive() {
        val user = registeredUser ?: return
        val aor = "<sip:$user@$host>"
        send(request("OPTIONS", "sip:$host", SipMessage.token(12) + "@harbora", 1L,
            from = "$aor;tag=${SipMessage.token(6)}", to = "<sip:$host>"))
    }

    // Parse `received=<ip>` from our own Via to learn the NAT-mapped (public) address.
    private fun learnPublicAddress(res: SipMessage) {
        val via = res.header("Via") ?: return
        // Only dotted IPv4 is matched; a loopback, site-local (10.x, 172.16–31.x, 192.168.x) or
        // link-local address leaves publicIp unchanged.
        val m = Regex(";\\s*received=([0-9.]+)", RegexOption.IGNORE_CASE).find(via) ?: return
        val ip = m.groupValues[1]
        val isPublic = runCatching {
            val a = InetAddress.getByName(ip)
            !(a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress)
        }.getOrDefault(false)
        if (isPublic) publicIp = ip
    }

    /**
     * A 407 is answered with Proxy-Authorization, a 401 with Authorization; null when the
     * challenge header is missing or SipDigest cannot answer it, which callers count as an auth
     * failure.
     */
    private fun authorization(
        challenge: SipMessage, method: String, uri: String, cred: Credentials,
    ): Pair<String, String>? {
        val proxy = challenge.status == 407
        val ch = challenge.header(if (proxy) "Proxy-Authenticate" else "WWW-Authenticate") ?: return null
        val value = SipDigest.authorize(ch, method, uri, cred.user, cred.password) ?: return null
        return (if (proxy) "Proxy-Authorization" else "Authorization") to value
    }

    // --- inbound ---

    private fun onRequest(req: SipMessage, source: InetSocketAddress) {
        // Read before dispatch; BYE and CANCEL only act on the current call with the same Call-ID.
        val c = current
        when (req.method) {
            "INVITE" -> onInvite(req, source)
            "ACK" -> { awaitingAck.remove(req.callId)?.let { call -> call.acked = true } }
            "BYE" -> {
                // The 200 goes out even when no call matches.
                send(SipMessage.response(req, 200, "OK"), source)
                if (c != null && c.callId == req.callId) end(c, "Đã kết thúc")
            }
            "CANCEL" -> {
                send(SipMessage.response(req, 200, "OK"), source)
                // After the call was answered or ended, the 200 to CANCEL is all that is sent.
                if (c != null && c.incoming && c.callId == req.callId && c.phase == Phase.Incoming) {
                    c.invite?.let {
                        // The INVITE itself still needs a final response: 487, resent until the
                        // ACK.
                        sendFinal(c, SipMessage.response(it, 487, "Request Terminated", c.localTag), c.inviteSource ?: source)
                    }
                    // A `Reason` with cause=200 means another device answered the call.
                    val answeredElsewhere = req.header("Reason")
                        ?.contains(Regex("cause\\s*=\\s*200\\b", RegexOption.IGNORE_CASE)) == true
                    end(c, if (answeredElsewhere) ANSWERED_ELSEWHERE else "Cuộc gọi nhỡ")
                }
            }
            "OPTIONS", "INFO", "UPDATE", "NOTIFY" -> send(SipMessage.response(req, 200, "OK"), source)
            else -> send(SipMessage.response(req, 405, "Method Not Allowed"), source)
        }
    }

    private fun onInvite(req: SipMessage, source: InetSocketAddress) {
        val c = current
        if (c != null && c.callId == req.callId) {
            // Retransmit: replay the last response.
            if (req.branch == c.invite?.branch) {
                val cached = c.lastResponse
                    ?: c.invite?.let { SipMessage.response(it, 180, "Ringing", c.localTag) }
                cached?.let { send(it, source) }
            } else if (req.toTag != null) {
                reinvite(c, req, source)
            }
            return
        }
        // Reached only for a different Call-ID: a second call while one is running.
        if (current != null) { // already on a call
            send(SipMessage.response(req, 486, "Busy Here", SipMessage.token(6)), source)
            return
        }
        send(SipMessage.response(req, 100, "Trying"), source)
        val fromHeader = req.header("From").orEmpty()
        val caller = SipMessage.userOf(SipMessage.uriOf(fromHeader))
        // The display name is dropped when it only repeats the number.
        val display = SipMessage.displayNameOf(fromHeader)?.takeIf { it != caller }
        val call = Call(req.callId, incoming = true, number = caller, name = display)
        call.invite = req; call.inviteSource = source
        call.info = customerInfo(req)
        call.remoteSdp = Sdp.parse(req.body)
        // An offer without a codec Sdp can use is refused with 488 before any call state is kept.
        if (call.remoteSdp?.codec == null) {
            send(SipMessage.response(req, 488, "Not Acceptable Here", call.localTag), source); return
        }
        val toHeader = req.header("To").orEmpty()
        // Our tag is added unless the To already carries one; the header is reused in this call's
        // responses.
        call.localHeader = if (SipMessage.tagOf(toHeader) == null) "$toHeader;tag=${call.localTag}" else toHeader
        call.remoteHeader = fromHeader
        // Later ACK and BYE go to the Contact URI, else to the From URI.
        call.remoteTarget = req.header("Contact")?.let(SipMessage::uriOf) ?: SipMessage.uriOf(fromHeader)
        // sendBye pre-increments, so our first BYE in this dialog carries CSeq 2.
        call.cseq = 1L
        // The RTP socket opens now so its port is known for the answer; failure refuses the call
        // with 500.
        call.audio = runCatching { RtpAudio() }.getOrNull()
        if (call.audio == null) {
            send(SipMessage.response(req, 500, "Server Internal Error", call.localTag), source); return
        }
        // current is set only after every check has passed.
        current = call
        send(SipMessage.response(req, 180, "Ringing", call.localTag), source)
        publish(call)
        // Give up on a call nobody answers within RING_LIMIT.
        scope.launch {
            // After 150 s of ringing the caller gets 480 and the call ends as missed, unless it
            // was answered, declined or cancelled in the meantime.
            delay(RING_LIMIT)
            if (current === call && call.phase == Phase.Incoming) {
                sendFinal(call, SipMessage.response(req, 480, "Temporarily Unavailable", call.localTag), source)
                end(call, "Cuộc gọi nhỡ")
            }
        }
    }

    // A re-INVITE inside the dialog: answer with our SDP and follow the new remote media.
    private fun reinvite(c: Call, req: SipMessage, source: InetSocketAddress) {
        val ok = SipMessage.response(req, 200, "OK")
        val audio = c.audio
        val sdp = Sdp.parse(req.body)
        // A body without parsable SDP keeps the previous remote SDP, so the answer repeats the
        // current media.
        if (sdp != null) c.remoteSdp = sdp
        // Resets the silence timer, giving the changed media a full SILENT_LIMIT.
        c.audioSince = System.currentTimeMillis()
        val remote = c.remoteSdp
        val answer = if (remote != null && audio != null) Sdp.answer(remote, mediaIp, audio.port, c.session) else null
        registeredUser?.let { ok.headers.add("Contact" to contact(it)) }
        if (answer != null) {
            ok.headers.add("Content-Type" to "application/sdp")
            send(SipMessage(ok.startLine, ok.headers, answer), source)
            // Media is retargeted only when this request carried SDP.
            if (sdp != null && audio != null) startAudio(c, sdp)
            return
        }
        // Without a remote SDP or an audio leg, a bare 200 is sent.
        send(ok, source)
    }

    /**
     * Any missing piece (INVITE, remote SDP, audio, a codec for the answer) makes this a no-op and
     * the call keeps ringing.
     */
    private fun answerCall(c: Call) {
        val invite = c.invite ?: return
        val remote = c.remoteSdp ?: return
        val audio = c.audio ?: return
        val answer = Sdp.answer(remote, mediaIp, audio.port, c.session) ?: return
        val ok = SipMessage.response(invite, 200, "OK", c.localTag)
        ok.headers.add("Contact" to contact(registeredUser ?: credentials()?.user ?: "harbora"))
        ok.headers.add("Allow" to ALLOW)
        ok.headers.add("Content-Type" to "application/sdp")
        val final = SipMessage(ok.startLine, ok.headers, answer)
        // Active is set before the 200 goes out, so the ring timer and CANCEL handling see the
        // call as answered.
        c.phase = Phase.Active; c.connectedAt = System.currentTimeMillis()
        startAudio(c, remote); publish(c); watchAudio(c)
        // With hangUpWithoutAck, a 200 that is never acknowledged ends the call with BYE after
        // about 32 s.
        sendFinal(c, final, c.inviteSource ?: server ?: return, hangUpWithoutAck = true)
    }

    // Send a final response to an INVITE and resend it until the ACK arrives.
    // An answered call whose 200 OK is never acknowledged is hung up.
    private fun sendFinal(c: Call, res: SipMessage, to: InetSocketAddress,
                          hangUpWithoutAck: Boolean = false) {
        c.lastResponse = res; c.acked = false
        awaitingAck[c.callId] = c
        send(res, to)
        scope.launch {
            // Resends at 500, 1000, 2000, 4000, 4000… ms until 64×T1 = 32 s have passed or the ACK
            // arrives; this loop also runs over the WebSocket.
            var interval = T1
            var waited = 0L
            while (!c.acked && waited < 64 * T1) {
                delay(interval)
                waited += interval
                if (c.acked) break
                send(res, to)
                interval = minOf(interval * 2, T2)
            }
            if (!c.acked) {
                awaitingAck.remove(c.callId)
                if (hangUpWithoutAck && c.phase == Phase.Active) {
                    sendBye(c)
                    end(c, "Đã kết thúc")
                }
            }
        }
    }

    // --- dialing (UAC to MPS) ---

    private suspend fun startDial(number: String, name: String?, line: String?) {
        // Returns without any sign while another call exists.
        if (current != null) return
        val creds = credentials()
        // Without an account or a number, a throwaway Ended call is published only so the UI can
        // show why; current stays unset.
        if (creds == null || number.isEmpty()) {
            val c = Call(SipMessage.token(12), false, number, name)
            c.phase = Phase.Ended; publish(c, if (creds == null) "Chưa đăng nhập Harbora" else "Chưa có số để gọi"); return
        }
        val c = Call(SipMessage.token(12) + "@harbora", false, number, name)
        current = c; publish(c)
        // Failing to open audio or the transport ends the call that was already published as
        // Dialing.
        val audio = runCatching { RtpAudio() }.getOrNull() ?: return end(c, "Không mở được kênh âm thanh")
        c.audio = audio
        if (!runCatching { connect() }.getOrDefault(false)) return end(c, "Không kết nối được tổng đài")
        c.localHeader = "<sip:${creds.user}@$host>;tag=${c.localTag}"
        c.remoteTarget = "sip:$number@$host"
        val remoteAor = "<sip:$number@$host>"
        var auth: Pair<String, String>? = null
        // Two attempts: the plain INVITE, then after a 401/407 one with credentials; each takes a
        // new CSeq and branch.
        repeat(2) { attempt ->
            c.cseq += 1
            val invite = request("INVITE", c.remoteTarget, c.callId, c.cseq, c.localHeader, remoteAor,
                body = Sdp.offer(mediaIp, audio.port, c.session))
            invite.headers.add("Contact" to contact(creds.user))
            invite.headers.add("Content-Type" to "application/sdp")
            invite.headers.add("Allow" to ALLOW)
            line?.let { invite.headers.add("X-Dws-Line" to it) }
            auth?.let { invite.headers.add(it) }
            // Reset so a deferred CANCEL waits for a 1xx to this attempt.
            c.invite = invite; c.provisional = false
            val res = transact(invite) { onDialProgress(c, it) }
            // Null means no final response before INVITE_TIMEOUT; a call the user cancelled is
            // still shown as cancelled.
            if (res == null) return end(c, if (c.cancelRequested) "Đã huỷ" else "Tổng đài không trả lời")
            when {
                res.status in 200..299 -> return onDialAnswered(c, res)
                // A non-2xx final response to an INVITE is acknowledged (RFC 3261 17.1.1).
                else -> send(ackForFailure(invite, res))
            }
            // Only the first attempt may be retried with credentials; a second challenge falls
            // through to failureText.
            if ((res.status == 401 || res.status == 407) && attempt == 0 && !c.cancelRequested) {
                auth = authorization(res, "INVITE", c.remoteTarget, creds)
                    ?: return end(c, "Phiên đăng nhập không hợp lệ")
                return@repeat
            }
            return end(c, failureText(res.status, c.cancelRequested))
        }
        end(c, "Phiên đăng nhập không hợp lệ")
    }

    /**
     * Runs for every 1xx to the dial's INVITE; once the user has hung up, the first 1xx sends the
     * deferred CANCEL and later ones are ignored.
     */
    private fun onDialProgress(c: Call, res: SipMessage) {
        if (c.phase == Phase.Ended && !c.cancelRequested) return
        val first = !c.provisional; c.provisional = true
        if (c.cancelRequested) { if (first) sendCancel(c); return }
        if (res.status == 180 || res.status == 183) {
            // A 180 or 183 with SDP starts early media; earlyMedia stays false when no codec
            // matched.
            Sdp.parse(res.body)?.let { c.remoteSdp = it; c.earlyMedia = startAudio(c, it) }
            if (c.phase == Phase.Dialing) c.phase = Phase.Ringing
            publish(c)
        }
    }

    private fun onDialAnswered(c: Call, res: SipMessage) {
        c.remoteHeader = res.header("To").orEmpty()
        res.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
        // The ACK reuses the INVITE's CSeq number with a new branch from request(), and is kept
        // for resending.
        val ack = request("ACK", c.remoteTarget, c.callId, c.cseq, c.localHeader, c.remoteHeader)
        c.ackFor2xx = ack
        send(ack)
        // A 2xx that arrives after the user hung up is still ACKed, then closed with BYE.
        if (c.cancelRequested || c.phase == Phase.Ended) { sendBye(c); return end(c, "Đã huỷ") }
        // Prefers SDP in the 2xx, else the SDP seen during early media.
        val remote = Sdp.parse(res.body) ?: c.remoteSdp
        if (remote == null || !startAudio(c, remote)) {
            sendBye(c); return end(c, "Không cùng chuẩn âm thanh với tổng đài")
        }
        c.remoteSdp = remote
        c.phase = Phase.Active; c.connectedAt = System.currentTimeMillis()
        publish(c); watchAudio(c)
    }

    // Silent-call watchdog: end a call that has gone quiet for too long, so a dead
    // RTP stream does not keep the call open.
    private fun watchAudio(c: Call) {
        c.audioSince = System.currentTimeMillis()
        scope.launch {
            // Checks every 5 s; with SILENT_LIMIT at 40 s, a stream that stops at t=0 is hung up
            // at the first check past 40 s, about 40 to 45 s in.
            while (current === c && c.phase == Phase.Active) {
                delay(5_000)
                if (current !== c || c.phase != Phase.Active) return@launch
                // Voicemail (recvonly) and on-hold (inactive) are quiet by design.
                val muteByDesign = c.remoteSdp?.direction.let { it == "recvonly" || it == "inactive" }
                // The later of the last heard packet and the last media change counts, so a fresh
                // call or re-INVITE gets the full limit.
                val last = maxOf(c.audio?.lastHeardAt ?: 0L, c.audioSince)
                if (!muteByDesign && System.currentTimeMillis() - last > SILENT_LIMIT) {
                    Log.w(TAG, "no voice for ${SILENT_LIMIT / 1000} s: the other end is gone, hanging up")
                    sendBye(c); end(c, "Mất kết nối"); return@launch
                }
            }
        }
    }

    // Start (or retarget) the RTP leg for the negotiated codec; false when there is none.
    private fun startAudio(c: Call, sdp: Sdp): Boolean {
        val codec = sdp.codec ?: return false
        if (sdp.address == "0.0.0.0") return true // remote held: nothing to stream yet
        // Reuses the call's leg, creating one only when there is none.
        val audio = c.audio ?: run { RtpAudio().also { c.audio = it } }
        audio.muted = c.muted
        // The SDP address is resolved here on the sip thread; an IP literal needs no lookup.
        audio.start(InetSocketAddress(InetAddress.getByName(sdp.address), sdp.port), codec, sdp.dtmf)
        return true
    }

    /**
     * Built from the INVITE, not request(): its Via (same branch) and CSeq number tie it to the
     * server's INVITE transaction, and the response's To supplies the server's tag.
     */
    private fun ackForFailure(invite: SipMessage, res: SipMessage): SipMessage {
        val ack = SipMessage(startLine = "ACK ${invite.requestUri} SIP/2.0")
        invite.header("Via")?.let { ack.headers.add("Via" to it) }
        ack.headers.add("Max-Forwards" to "70")
        ack.headers.add("From" to (invite.header("From") ?: ""))
        ack.headers.add("To" to (res.header("To") ?: invite.header("To") ?: ""))
        ack.headers.add("Call-ID" to invite.callId)
        ack.headers.add("CSeq" to "${invite.cseq} ACK")
        return ack
    }

    /**
     * Copies the INVITE's Via, request URI and CSeq number with the method CANCEL; its ClientTx
     * key differs from the INVITE's only by method, and the INVITE then ends with 487.
     */
    private fun sendCancel(c: Call) {
        val invite = c.invite ?: return
        val cancel = SipMessage(startLine = "CANCEL ${invite.requestUri} SIP/2.0")
        invite.header("Via")?.let { cancel.headers.add("Via" to it) }
        cancel.headers.add("Max-Forwards" to "70")
        cancel.headers.add("From" to (invite.header("From") ?: ""))
        cancel.headers.add("To" to (invite.header("To") ?: ""))
        cancel.headers.add("Call-ID" to invite.callId)
        cancel.headers.add("CSeq" to "${invite.cseq} CANCEL")
        scope.launch { transact(cancel) }
    }

    // --- termination and publishing ---

    private fun endByUser(c: Call) {
        // A ringing incoming call is declined with 603, resent until the ACK; an outgoing call not
        // yet answered is cancelled; an Active call gets a BYE.
        if (c.incoming && c.phase == Phase.Incoming) {
            c.invite?.let { sendFinal(c, SipMessage.response(it, 603, "Decline", c.localTag), c.inviteSource ?: server ?: return) }
            end(c, "Đã từ chối")
        } else if (!c.incoming && (c.phase == Phase.Dialing || c.phase == Phase.Ringing)) {
            // Before any 1xx no CANCEL may go out; the call ends here now and onDialProgress sends
            // the CANCEL on the first 1xx.
            c.cancelRequested = true; if (c.provisional) sendCancel(c); end(c, "Đã huỷ")
        } else if (c.phase == Phase.Active) {
            sendBye(c); end(c, "Đã kết thúc")
        } else end(c, "Đã kết thúc")
    }

    private fun sendBye(c: Call) {
        // Pre-increments the dialog CSeq, so each BYE gets a new number.
        val bye = request("BYE", c.remoteTarget, c.callId, ++c.cseq, c.localHeader, c.remoteHeader)
        scope.launch { transact(bye) }
    }

    private fun end(c: Call, reason: String) {
        // Idempotent: a second end() keeps the first reason.
        if (c.phase == Phase.Ended) return
        c.phase = Phase.Ended
        c.audio?.stop(); c.audio = null
        // current is cleared only if it is still this call, so ending a stale call leaves a newer
        // one alone.
        if (current === c) current = null
        publish(c, reason)
    }

    /**
     * The snapshot is the only view the UI gets; endReason is non-null only when end() publishes.
     */
    private fun publish(c: Call, endReason: String? = null) {
        _call.value = CallSnapshot(c.callId, c.incoming, c.number, c.name, c.phase,
            c.connectedAt, c.muted, c.earlyMedia, endReason, c.info)
    }

    // Who is on the line, from the X-Dws-Customer-* headers; null when there are none.
    private fun customerInfo(req: SipMessage): String? {
        // URL-decodes and trims each header, dropping empty ones; code 42 with no address gives
        // "KH 42", and with both the parts are joined by " · ".
        fun one(name: String) = req.header(name)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?.trim()?.takeIf { it.isNotEmpty() }
        val code = one("X-Dws-Customer-Code")
        return listOf(code?.let { "KH $it" }, one("X-Dws-Customer-Address"))
            .filterNotNull().joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    /**
     * Checked top to bottom: a user cancel or 487 wins over any status; 503 gets the 5xx text and
     * 499 the generic text with its code.
     */
    private fun failureText(status: Int, cancelled: Boolean): String = when {
        cancelled || status == 487 -> "Đã huỷ"
        status == 486 || status == 600 -> "Máy bận"
        status == 603 -> "Bị từ chối"
        status == 404 || status == 484 -> "Số không tồn tại"
        // 403: the account has no extension assigned.
        status == 403 -> "Tài khoản chưa được gán máy nhánh"
        status == 480 || status == 408 -> "Không liên lạc được"
        status == 488 -> "Không cùng chuẩn âm thanh"
        status >= 500 -> "Tổng đài đang bận, vui lòng thử lại"
        else -> "Không gọi được ($status)"
    }

    private companion object {
        const val TAG = "SipPhone"
        // One client for every WebSocket connection.
        val wsClient: OkHttpClient by lazy {
            // readTimeout 0 turns read timeouts off, as a quiet SIP connection is normal; the 25 s
            // ping keeps traffic on it between messages.
            OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                // Trusts the extra root certificates from ExtraRoots.
                .sslSocketFactory(ExtraRoots.socketFactory, ExtraRoots.trustManager)
                .build()
        }

        /**
         * Requested binding lifetime; registerLoop refreshes at 80% of whatever is granted.
         */
        const val EXPIRES = 600          // seconds; refreshed at 80%
        const val KEEPALIVE = 20_000L
        /**
         * First resend delay, doubled each time up to T2 for non-INVITE requests and final
         * responses.
         */
        const val T1 = 500L
        const val T2 = 4_000L
        /**
         * How long a dial waits for a final answer, ringing included.
         */
        const val INVITE_TIMEOUT = 180_000L
        /**
         * Silence longer than this hangs up an Active call unless its media direction is recvonly
         * or inactive.
         */
        const val SILENT_LIMIT = 40_000L
        const val USER_AGENT = "Harbora-Android"
        const val ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, NOTIFY, UPDATE"
        /**
         * How long an incoming call may ring before it is given up with 480.
         */
        const val RING_LIMIT = 150_000L
        // Shown when another device answered the ringing call first.
        const val ANSWERED_ELSEWHERE = "Đã nghe ở máy khác"
        // A line is 1 to 20 digits.
        val LINE = Regex("^[0-9]{1,20}$")
    }
}
