package com.valmerix.ops.features.voice.sip

import android.util.Log
import java.net.InetSocketAddress

/**
 * Catches Throwable, so Errors from either handler are logged rather than propagated.
 */
internal fun SipPhone.handleReceivedMessage(msg: SipMessage, src: InetSocketAddress) {
    // a bad/unexpected packet must never take down the receive loop — log and keep listening.
    try {
        if (msg.isRequest) onRequest(msg, src) else onResponse(msg)
    } catch (t: Throwable) {
        Log.w("SipPhone", "SIP handling failed", t)
    }
}
