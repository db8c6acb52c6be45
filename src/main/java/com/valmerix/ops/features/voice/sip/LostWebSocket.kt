package com.valmerix.ops.features.voice.sip

import android.util.Log
import kotlinx.coroutines.delay
import okhttp3.WebSocket

internal suspend fun SipPhone.lostWebSocket(webSocket: WebSocket, why: String) {
    // only react for the connection we're currently using (ignore stale/closing sockets)
    if (ws !== webSocket) return
    ws = null; wsReady = false; wsOpen = null
    Log.w("SipPhone", "WebSocket lost: $why")
    // Re-register only if the connection was lost while Registered and online is still wanted;
    // otherwise state stays unchanged.
    if (wantOnline && _registration.value == SipPhone.Registration.Registered) {
        // mark as registering and re-register after a short pause
        _registration.value = SipPhone.Registration.Registering
        delay(2_000)
        refresh()
    }
}
