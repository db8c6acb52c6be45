/*
 * Re-registers the push token for the stored device id in a background coroutine. Only a 2xx reply
 * whose body is not true clears the stored id and signs out a signed-in session; failures and
 * other statuses change nothing.
 */
package com.valmerix.ops.features.office.application

import com.valmerix.ops.core.device.DeviceInfoProvider
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.device.FcmTokenSource
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.office.data.OfficeApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Re-registers the FCM token for the stored device; if the server rejects it, forgets the device and signs out. */
class DeviceCheck(
    private val office: OfficeApiClient,
    private val store: DeviceStore,
    private val device: DeviceInfoProvider,
    private val fcm: FcmTokenSource,
    private val session: SessionManager,
    private val scope: CoroutineScope,
) {
    fun run() {
        // With no stored id there is nothing to re-register, so no coroutine starts.
        val deviceId = store.deviceId ?: return
        scope.launch {
            // Any exception from the token fetch or the call becomes null, and the coroutine ends
            // silently.
            val ok = runCatching {
                val token = fcm.token()
                val res = office.call(
                    "POST", "device/UpdateTokenFCM",
                    mapOf("tbID" to deviceId, "device" to device.current(token).toMap()),
                    false,
                )
                // A non-2xx status is not treated as rejection, so the device id is kept.
                if (res.status !in 200..299) return@launch
                // Accepts either Boolean true or the string "true".
                res.body == true || res.body == "true"
            }.getOrNull() ?: return@launch
            if (!ok) {
                store.deviceId = null
                // Sign-out errors are swallowed, and the device id stays cleared.
                if (session.state.value is SessionManager.State.SignedIn) runCatching { session.signOut() }
            }
        }
    }
}
