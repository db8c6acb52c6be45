package com.valmerix.ops.features.auth.data

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.auth.domain.AuthRepository
import com.valmerix.ops.features.auth.domain.SignInStep
import com.valmerix.ops.features.auth.domain.User

/**
 * Offline [AuthRepository] for demo use. It talks to no server: [signIn] succeeds for any phone
 * without an OTP step, [restore] replays the phone stored by a prior sign-in, and [signOut]
 * forgets it. The phone is kept in the [TokenStore] behind a `demo:` prefix.
 */
class DemoAuthRepository(private val tokens: TokenStore) : AuthRepository {

    override suspend fun restore(): Either<Failure, User?> {
        // removePrefix leaves an unprefixed value unchanged, so a token stored by adopt comes back
        // whole as both id and name.
        val phone = tokens.read()?.removePrefix(PREFIX) ?: return Either.Right(null)
        return Either.Right(User(id = phone, name = phone))
    }

    override suspend fun signIn(phone: String, password: String): Either<Failure, SignInStep> {
        // Trimmed so the stored value and the user's id always match; the password is never
        // checked.
        val p = phone.trim()
        tokens.write(PREFIX + p)
        return Either.Right(SignInStep.SignedIn(User(id = p, name = p)))
    }

    /** No OTP in demo mode — [signIn] never asks for one, so this always fails. */
    override suspend fun verifyOtp(otp: String): Either<Failure, User> =
        Either.Left(Failure.Unexpected("demo"))

    override suspend fun signOut() = tokens.clear()

    /** No-op "success" without a network call. */
    override suspend fun forgotPassword(phone: String): Either<Failure, Unit> = Either.Right(Unit)

    /**
     * Written without the prefix, unlike signIn; restore still returns it, as the raw token.
     */
    override fun adopt(token: String): User {
        tokens.write(token)
        return User(id = token, name = token)
    }

    override fun forget() = tokens.clear()

    override fun cancelOtp() {}

    override fun pendingOtpPhone(): String? = null

    override fun saveProfile(profileJson: String) {}

    private companion object {
        /** Marks a stored value as a demo session so it can't be confused with a real bearer. */
        const val PREFIX = "demo:"
    }
}
