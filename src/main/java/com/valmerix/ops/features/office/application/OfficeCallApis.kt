/*
 * Exposes call control to Mini Apps as bridge APIs that each run inside firstParty and delegate to
 * VoiceCalls. install must run before any handler exists. Each handler reads the call's params and
 * checks them. It then either throws a DwsBridgeException with an error code or returns a map, or
 * null, as the result. status builds the snapshot returned by both the status and setReceiving
 * APIs.
 */
package com.valmerix.ops.features.office.application

import com.valmerix.ops.features.voice.VoiceCalls
import com.valmerix.ops.features.voice.sip.SipPhone
import com.obrerio.android.DwsAndroid
import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.infrastructure.bridge.DwsBridgeException

/**
 * Điện thoại của DowaOffice cho Mini App qua DWS Bridge. Ủy quyền xuống
 * [VoiceCalls]. Chỉ Mini App first-party mới được gọi.
 */
class OfficeCallApis(private val voice: VoiceCalls) {

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.call.status") { c: MiniApiCall ->
            firstParty(c) { status() }
        }
        dws.registerMiniAppApi("dowaoffice.call.dial") { c: MiniApiCall ->
            firstParty(c) {
                // Spaces, dots and hyphens are removed before validation, so "+84 912.345-678"
                // becomes "+84912345678"; a missing or non-string number becomes empty and fails
                // NUMBER.
                val number = (c.params["number"] as? String).orEmpty()
                    .filterNot { it == ' ' || it == '.' || it == '-' }
                if (!NUMBER.matches(number)) {
                    throw DwsBridgeException.invalid("Số điện thoại không hợp lệ.")
                }
                if (!voice.signedIn)
                    throw DwsBridgeException("ERR_NOT_LOGGED_IN", "Vui lòng đăng nhập DowaOffice.")
                // The line counts as busy only when a call exists and its phase is not Ended; no
                // call, or an ended one, lets the dial go ahead.
                if (voice.call.value?.phase.let { it != null && it != SipPhone.Phase.Ended })
                    throw DwsBridgeException("ERR_BUSY", "Đang có cuộc gọi khác.")
                voice.openDial(
                    number = number,
                    name = (c.params["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
                    line = (c.params["line"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
                )
                // The result is returned as soon as openDial returns and carries no state from the
                // new call.
                mapOf("started" to true)
            }
        }
        // hangup yields a null result rather than a map.
        dws.registerMiniAppApi("dowaoffice.call.hangup") { c: MiniApiCall ->
            firstParty(c) { voice.hangup(); null }
        }
        dws.registerMiniAppApi("dowaoffice.call.show") { c: MiniApiCall ->
            firstParty(c) { mapOf("shown" to voice.showCall()) }
        }
        // Bật/tắt có nhận cuộc gọi.
        dws.registerMiniAppApi("dowaoffice.call.setReceiving") { c: MiniApiCall ->
            firstParty(c) {
                // Only a real Boolean is accepted; a string such as "true", or a missing value,
                // throws invalid.
                val enabled = c.params["enabled"] as? Boolean
                    ?: throw DwsBridgeException.invalid("enabled phải là true/false.")
                voice.setReceiving(enabled)
                // Returns a full snapshot, built after setReceiving, instead of a bare
                // acknowledgement.
                status()
            }
        }
    }

    private fun status(): Map<String, Any?> {
        val reg = voice.registration.value
        val call = voice.call.value
        // canCall needs sign-in, and registration may be anything except NotAllowed or AuthFailed.
        // Registration is reported with only its first letter lowercased, so NotAllowed becomes
        // "notAllowed".
        return mapOf(
            "account" to voice.account(),
            "registration" to reg.name.replaceFirstChar { it.lowercase() },
            "canCall" to (voice.signedIn &&
                reg != SipPhone.Registration.NotAllowed &&
                reg != SipPhone.Registration.AuthFailed),
            "receiving" to voice.receiving.value,
            "call" to call?.let {
                // Built only when a call exists, otherwise "call" is null. Its state is the phase
                // name fully lowercased, so Ended becomes "ended".
                mapOf(
                    "id" to it.id,
                    "incoming" to it.incoming,
                    "number" to it.number,
                    "name" to it.name,
                    "state" to it.phase.name.lowercase(),
                    "connectedAt" to it.connectedAt,
                    "muted" to it.muted,
                    "endReason" to it.endReason,
                )
            },
        )
    }

    private companion object {
        /**
         * Allows an optional leading plus, then 2 to 20 digits, stars or hashes; "*101#" passes,
         * "1" fails.
         */
        val NUMBER = Regex("^\\+?[0-9*#]{2,20}$")
    }
}
