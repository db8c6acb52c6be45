package com.valmerix.ops.features.voice.sip

import java.net.InetSocketAddress
import kotlinx.coroutines.delay

internal suspend fun SipPhone.sendFinalUntilAcked(
    call: SipPhone.Call,
    res: SipMessage,
    to: InetSocketAddress,
    hangUpWithoutAck: Boolean
) {
    // Retransmit the final response until it is ACKed, giving up after about 32 s.
    var delay = 500L // first retransmit after 500ms, doubling, capped at 4s
    // Delays run 500, 1000, 2000, then 4000 ms; waited reaches 35500 before the loop exits.
    var waited = 0L
    while (!call.acked && waited < 32_000) {
        // A newer response for this call ends this retransmit loop without cleanup.
        delay(delay); waited += delay; if (call.acked || call.lastResponse !== res) return
        if (!useWs) send(res, to) // over WS the transport is reliable — no retransmit
        delay = (delay * 2).coerceAtMost(4000)
    }
    // stop waiting for the ACK; hang up if it never came and that was requested.
    if (awaitingAck[call.callId] === call) awaitingAck.remove(call.callId)
    if (!call.acked && hangUpWithoutAck && current === call) { sendBye(call); end(call, "Mất kết nối") }
}
