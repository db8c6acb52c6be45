package com.valmerix.ops.features.voice.sip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.resendUntilDone(
    tx: SipPhone.ClientTx, phone: SipPhone, req: SipMessage, invite: Boolean
) {
    // Backoff starts at 500 ms and doubles; non-INVITE waits cap at 4000 ms.
    var interval = 500L
    var elapsed = 0L
    while (isActive && !tx.done.isCompleted) {
        // Over WebSocket the request is sent only on the first pass.
        if (!phone.useWs || elapsed == 0L) phone.send(req)
        delay(interval)
        elapsed += interval
        // A provisional reply stops INVITE resends without completing done.
        if (invite && tx.provisional) break
        if (elapsed >= 32_000L) {
            tx.done.complete(null); break
        }
        interval *= 2
        if (!invite) interval = interval.coerceAtMost(4000L)
    }
}
