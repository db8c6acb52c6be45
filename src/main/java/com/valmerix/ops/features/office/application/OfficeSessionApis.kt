/*
 * Registers the session APIs on a DwsAndroid instance so that mini-app calls reach SessionManager,
 * and turns each result into a plain string-keyed map. Parameters are read as trimmed, non-blank
 * strings. A Left Failure is rethrown as a DwsBridgeException whose code depends on the failure
 * type. None of these names exist on the bridge until install runs.
 */
package com.valmerix.ops.features.office.application

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.auth.domain.SignInStep
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.bridge.DwsBridgeException

/**
 * DowaOffice's first-party `dowaoffice.*` bridge APIs: exposes [SessionManager]
 * to the office mini-app.
 */
class OfficeSessionApis(private val session: SessionManager) {

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.session") { call ->
            firstParty(call) { state() }
        }
        dws.registerMiniAppApi("dowaoffice.signIn") { call ->
            firstParty(call) {
                // Kotlin evaluates arguments left to right, so a call missing both values reports
                // the phone message and never reaches signIn.
                step(
                    session.signIn(
                        phone = call.params.text("phone", "Vui lòng nhập số điện thoại."),
                        password = call.params.text("password", "Vui lòng nhập mật khẩu."),
                    ),
                )
            }
        }
        dws.registerMiniAppApi("dowaoffice.verifyOtp") { call ->
            firstParty(call) {
                session.verifyOtp(call.params.text("otp", "Vui lòng nhập mã OTP.")).orThrow()
                // Whatever value verifyOtp returns on success is discarded, and any Right is
                // reported as signedIn.
                mapOf("step" to "signedIn")
            }
        }
        dws.registerMiniAppApi("dowaoffice.resendOtp") { call ->
            firstParty(call) { step(session.resendOtp()) }
        }
        dws.registerMiniAppApi("dowaoffice.cancelOtp") { call ->
            firstParty(call) { session.cancelOtp() }
        }
        dws.registerMiniAppApi("dowaoffice.forgotPassword") { call ->
            firstParty(call) {
                session.forgotPassword(
                    call.params.text("phone", "Số điện thoại không được để trống"),
                ).orThrow()
            }
        }
        dws.registerMiniAppApi("dowaoffice.signOut") { call ->
            firstParty(call) { session.signOut() }
        }
    }

    /**
     * Reads the state value current at call time, so repeated calls can return different maps.
     */
    private fun state(): Map<String, Any?> = when (val state = session.state.value) {
        is SessionManager.State.SignedIn -> mapOf("state" to "signedIn")
        is SessionManager.State.AwaitingOtp -> mapOf("state" to "otp", "phone" to state.phone)
        // Restoring is reported as signedOut, and the map carries whatever session.signedOutReason
        // holds, which may be null.
        SessionManager.State.SignedOut, SessionManager.State.Restoring ->
            mapOf("state" to "signedOut", "reason" to session.signedOutReason)
    }

    /**
     * A Left throws inside orThrow before the when runs, so only the two success steps are mapped.
     */
    private fun step(result: Either<Failure, SignInStep>): Map<String, Any?> = when (val step = result.orThrow()) {
        is SignInStep.SignedIn -> mapOf("step" to "signedIn")
        is SignInStep.OtpRequired -> mapOf("step" to "otp", "phone" to step.phone)
    }

    /** Bridges an Arrow [Either] failure to the bridge error vocabulary. */
    private fun <T> Either<Failure, T>.orThrow(): T = when (this) {
        is Either.Right -> value
        is Either.Left -> throw value.toBridgeException()
    }

    /**
     * Network maps to ERR_NETWORK, Auth to ERR_NOT_LOGGED_IN, and every other Failure to ERR_HTTP.
     * The failure's own message goes along unchanged.
     */
    private fun Failure.toBridgeException() = DwsBridgeException(
        when (this) {
            is Failure.Network -> "ERR_NETWORK"
            is Failure.Auth -> "ERR_NOT_LOGGED_IN"
            else -> "ERR_HTTP"
        },
        message,
    )

    /**
     * For example, " 0901 " becomes "0901". A value that is absent, not a String, or only
     * whitespace throws invalid with the given message.
     */
    private fun Map<String, Any?>.text(param: String, missing: String): String =
        (this[param] as? String)?.trim()?.ifEmpty { null } ?: throw DwsBridgeException.invalid(missing)
}
