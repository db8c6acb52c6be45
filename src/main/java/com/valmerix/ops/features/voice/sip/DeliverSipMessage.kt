package com.valmerix.ops.features.voice.sip

import android.util.Log
import java.net.InetSocketAddress

internal fun SipPhone.deliverSipMessage(msg: SipMessage, src: InetSocketAddress?) {
    try {
        // A request with a null src throws here and is only logged below.
        if (msg.isRequest) onRequest(msg, src!!) else onResponse(msg)
    } catch (t: Throwable) {
        Log.w("SipPhone", "SIP handling failed", t)
    }
}
