package com.valmerix.ops.features.voice.sip

import kotlinx.coroutines.launch

internal fun SipPhone.setOnline(on: Boolean) {
    // already in the requested state AND (if going ON) its register loop is actually alive.
    // Without the isActive check a dead register loop would never be restarted.
    if (on == wantOnline && (!on || regJob?.isActive == true)) return
    wantOnline = on
    // Cancel the old job first so two register jobs never overlap.
    regJob?.cancel()
    regJob = if (on) scope.launch { registerLoop() } else scope.launch {
        if (_registration.value == SipPhone.Registration.Registered) {
            // Failure is ignored so Off and the disconnect still happen.
            try { register(0) } catch (_: Throwable) { /* best-effort deregister */ }
        }
        _registration.value = SipPhone.Registration.Off
        disconnectWs() // release the WebSocket connection
    }
}
