package com.valmerix.ops.features.auth.application

import arrow.core.Either

import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.auth.domain.AuthRepository
import com.valmerix.ops.features.auth.domain.SignInStep
import com.valmerix.ops.features.auth.domain.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The app's one answer to "who is logged in".
 *
 * It owns **application** state (which screen the user is on) on top of [AuthRepository].
 *
 * Boot trusts nothing: the saved session is shown *provisionally*, then validated against
 * the server.
 */
class SessionManager(
    private val repository: AuthRepository,
    scope: CoroutineScope,
) {
    /** Where the app is. */
    sealed interface State {
        /** Boot is validating a saved session against the server. */
        data object Restoring : State

        data object SignedOut : State

        data class SignedIn(
            val user: User,
        ) : State

        /**
         * Login succeeded but the tenant gates it: the server texted a code and will not
         * issue tokens until [verifyOtp] is given it.
         */
        data class AwaitingOtp(
            val phone: String,
        ) : State
    }

    /**
     * Why the session ended, when it did not end by choice. Set to [EXPIRED] when boot finds
     * the saved session no longer confirmed; `null` after a voluntary sign-out or a settled
     * sign-in, so the sign-in screen can tell an expiry apart from a failed login.
     */
    var signedOutReason: String? = null
        private set

    /**
     * Stays Restoring until the init coroutine publishes its first answer.
     */
    private val _state = MutableStateFlow<State>(State.Restoring)
    val state: StateFlow<State> = _state.asStateFlow()

    // Held only to replay a login under the code the server demanded.
    private var lastPassword: String? = null

    /** Fired with the typed phone when a sign-in succeeds, before the new state is published. */
    var onSignedInWith: ((phone: String) -> Unit)? = null

    init {
        scope.launch {
            val saved = repository.savedUser()
            if (saved != null) {
                // Show what we have, instantly, then ask the server. A failed probe keeps the
                // saved user.
                _state.value = State.SignedIn(saved)
                // A Left keeps the saved user, so a network failure never signs anyone out. A
                // Right of null means the server no longer confirms the session.
                val confirmed = repository.restore().fold(ifLeft = { saved }, ifRight = { it })
                // A login or sign-out while the probe was in flight has already settled the
                // truth; the probe must not overwrite it.
                val current = state.value
                // Publish only if the provisional user is still shown. A sign-in, sign-out or
                // different user since then is newer and wins.
                if (current is State.SignedIn && current.user.id == saved.id) {
                    if (confirmed == null) {
                        signedOutReason = EXPIRED
                    }
                    _state.value = if (confirmed != null) State.SignedIn(confirmed) else State.SignedOut
                }
            } else {
                // With nothing saved, a failed probe counts as no session. A pending code phone
                // then resumes the code step; otherwise the form is shown.
                val restored = repository.restore().fold(ifLeft = { null }, ifRight = { it })
                val phone = repository.pendingOtpPhone()
                _state.value =
                    when {
                        restored != null -> State.SignedIn(restored)
                        phone != null -> State.AwaitingOtp(phone)
                        else -> State.SignedOut
                    }
            }
        }
    }

    /**
     * Sign in. The outcome is both returned (so the sign-in screen can render the OTP
     * step without polling) and published (so the shell's gate flips on its own).
     */
    suspend fun signIn(
        phone: String,
        password: String,
    ): Either<Failure, SignInStep> {
        // Remembered only long enough to replay under a code.
        lastPassword = password
        val outcome = repository.signIn(phone, password)
        if (outcome is Either.Right) {
            // Runs for any Right, so both a direct sign-in and one that stops at the code step
            // report the phone.
            onSignedInWith?.invoke(phone)
            apply(outcome.value)
        }
        return outcome
    }

    /** Complete a login the tenant gated behind a code. */
    suspend fun verifyOtp(otp: String): Either<Failure, User> =
        repository.verifyOtp(otp).also { outcome ->
            if (outcome is Either.Right) {
                apply(SignInStep.SignedIn(outcome.value))
            }
        }

    /**
     * Ask for a fresh code by replaying the last sign-in.
     *
     * With no live attempt to replay there is no password to resend under — answer
     * that in plain words instead of calling out.
     */
    suspend fun resendOtp(): Either<Failure, SignInStep> {
        // The phone comes only from the current state, so a remembered password is not enough
        // outside AwaitingOtp. Both misses return the same message.
        val phone = (_state.value as? State.AwaitingOtp)?.phone
        return when (val remembered = lastPassword) {
            null ->
                Either.Left(
                    Failure.Auth("Vui lòng đăng nhập lại để nhận mã mới."),
                )
            else -> signIn(phone ?: return Either.Left(Failure.Auth("Vui lòng đăng nhập lại để nhận mã mới.")), remembered)
        }
    }

    /**
     * Abandon the code step: drops the pending code in the repository, clears the stashed
     * password and returns the manager to the form.
     */
    fun cancelOtp() {
        // `signedOutReason` is left untouched here, unlike `signOut` and `forget`.
        repository.cancelOtp()
        lastPassword = null
        _state.value = State.SignedOut
    }

    /** Sign out by the user's own hand. */
    suspend fun signOut() {
        repository.signOut()
        lastPassword = null
        signedOutReason = null
        _state.value = State.SignedOut
    }

    /** Request a password reset for [phone]. A plain delegate to the repository. */
    suspend fun forgotPassword(phone: String): Either<Failure, Unit> = repository.forgotPassword(phone)

    /** Persist a profile copy through [AuthRepository.saveProfile]. */
    fun saveProfile(profileJson: String) {
        repository.saveProfile(profileJson)
    }

    /**
     * Adopt an access token obtained out of band.
     *
     * Delegates to [AuthRepository.adopt] rather than storing anything itself. Returns
     * `false` when the token yields no session.
     */
    fun adopt(token: String): Boolean {
        val user = repository.adopt(token) ?: return false
        lastPassword = null
        _state.value = State.SignedIn(user)
        return true
    }

    /** End the locally trusted session through [AuthRepository.forget]. */
    fun forget() {
        repository.forget()
        lastPassword = null
        signedOutReason = null
        _state.value = State.SignedOut
    }

    /**
     * Both `signIn` and `verifyOtp` publish through here, so the reason reset and password
     * clearing apply to each.
     */
    private fun apply(step: SignInStep) {
        // A fresh settled attempt supersedes any prior expiry reason.
        signedOutReason = null
        _state.value =
            when (step) {
                is SignInStep.SignedIn -> {
                    // Cleared once tokens are issued. On OtpRequired it is kept so `resendOtp` can
                    // replay the login.
                    lastPassword = null
                    State.SignedIn(step.user)
                }

                is SignInStep.OtpRequired -> State.AwaitingOtp(step.phone)
            }
    }

    companion object {
        // Marker: the saved session is no longer confirmed by the server.
        const val EXPIRED = "expired"
    }
}
