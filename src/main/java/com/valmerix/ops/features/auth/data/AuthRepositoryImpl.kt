/*
 * Manages the sign-in session by calling AccountGateway and keeping its results on the device. The
 * session token goes to TokenStore, while DeviceStore holds the device and user ids, the phone
 * number awaiting OTP and the profile cached as JSON. signIn either starts a session or saves the
 * phone number for verifyOtp to finish. restore, savedUser and adopt rebuild the user from the
 * cached profile. signOut and forget drop the token and profile but keep the device and user ids.
 */
package com.valmerix.ops.features.auth.data

import arrow.core.Either
import com.valmerix.ops.core.device.DeviceInfoProvider
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.core.network.HttpClient
import com.valmerix.ops.core.network.catching
import com.valmerix.ops.core.security.PasswordDigest
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.auth.domain.AuthRepository
import com.valmerix.ops.features.auth.domain.SignInStep
import com.valmerix.ops.features.auth.domain.User
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Implements [AuthRepository] on top of [AccountGateway] (the remote calls), keeping the session
 * token in [TokenStore] and the device/user ids plus the cached profile in [DeviceStore].
 */
class AuthRepositoryImpl(
    private val gateway: AccountGateway,
    private val tokens: TokenStore,
    private val store: DeviceStore,
    private val device: DeviceInfoProvider,
    private val fcmToken: suspend () -> String,
) : AuthRepository {

    /**
     * No stored token means no session, so the server is not called. An Auth failure clears the
     * token and returns null. Any other failure, or a response without an ok flag and userId,
     * falls back to the cached profile.
     */
    override suspend fun restore(): Either<Failure, User?> {
        if (tokens.read() == null) return Either.Right(null)
        return catching { gateway.me() }.fold(
            ifLeft = { failure ->
                if (failure is Failure.Auth) { tokens.clear(); Either.Right(null) }
                else Either.Right(cachedUser())
            },
            ifRight = { profile ->
                if (profile.isOk && profile.userId != null) {
                    store.cachedProfile = HttpClient.json.encodeToString(profile)
                    Either.Right(toUser(profile))
                } else {
                    Either.Right(cachedUser())
                }
            },
        )
    }

    /**
     * Reads only local state. A cached profile is ignored while no token is stored.
     */
    override fun savedUser(): User? = if (tokens.read() == null) null else cachedUser()

    override fun pendingOtpPhone(): String? = store.pendingPhone

    override suspend fun signIn(phone: String, password: String): Either<Failure, SignInStep> {
        return catching {
            val response = gateway.signIn(
                AccountRequest(
                    username = phone.trim(),
                    password = PasswordDigest.md5(password),
                    tbID = store.deviceId,
                    device = device.current(fcmToken()),
                ),
            )
            ensureOk(response)
            // The ids are saved even when OTP is still required, so verifyOtp sends the tbID the
            // server just assigned.
            response.tbID?.let { store.deviceId = it }
            response.userId?.let { store.userId = it }
            if (response.needsOtp) {
                // Kept in DeviceStore so verifyOtp can send it as username and pendingOtpPhone can
                // bring back the OTP screen.
                store.pendingPhone = phone.trim()
                SignInStep.OtpRequired(phone.trim())
            } else {
                SignInStep.SignedIn(startSession(response))
            }
        }
    }

    override suspend fun verifyOtp(otp: String): Either<Failure, User> {
        return catching {
            val response = gateway.verify(
                AccountRequest(
                    username = store.pendingPhone,
                    otp = otp.trim(),
                    tbID = store.deviceId,
                    device = device.current(fcmToken()),
                ),
            )
            ensureOk(response)
            // A verify reply that still asks for OTP counts as an error, so no session starts from
            // it.
            if (response.needsOtp) throw AccountException("Vui lòng nhập mã OTP.")
            startSession(response)
        }
    }

    override fun cancelOtp() {
        store.pendingPhone = null
    }

    /**
     * The Either from the remote call is discarded, so the local token and cached profile are
     * cleared even when the server call fails.
     */
    override suspend fun signOut() {
        catching {
            gateway.signOut(AccountRequest(uID = store.userId, tbID = store.deviceId))
        }
        tokens.clear()
        store.cachedProfile = null
    }

    override suspend fun forgotPassword(phone: String): Either<Failure, Unit> {
        return catching { ensureOk(gateway.forgotPassword(AccountRequest(username = phone.trim()))) }
    }

    override fun saveProfile(profileJson: String) {
        // A malformed profileJson throws here, before any store is written.
        val profile = HttpClient.json.decodeFromString<UserProfileDto>(profileJson)
        profile.tbID?.let { store.deviceId = it }
        profile.userId?.let { store.userId = it }
        store.cachedProfile = HttpClient.json.encodeToString(profile.copy(token = null))
    }

    override fun adopt(token: String): User? {
        // Without a usable cached profile, the token is not written and null is returned.
        val user = cachedUser() ?: return null
        tokens.write(token)
        store.pendingPhone = null
        return user
    }

    override fun forget() {
        tokens.clear()
        store.cachedProfile = null
    }

    /** Persists the session token, device and user ids and the profile (without its token) from a successful account response. */
    private fun startSession(profile: UserProfileDto): User {
        // This check runs before any write, so a reply without a token changes nothing stored.
        val token = profile.token ?: throw AccountException("Máy chủ không trả về phiên đăng nhập.")
        tokens.write(token)
        store.pendingPhone = null
        profile.tbID?.let { store.deviceId = it }
        profile.userId?.let { store.userId = it }
        store.cachedProfile = HttpClient.json.encodeToString(profile.copy(token = null))
        return toUser(profile)
    }

    /**
     * Broken JSON or a missing userId yields null instead of throwing.
     */
    private fun cachedUser(): User? =
        store.cachedProfile?.let { raw ->
            runCatching { HttpClient.json.decodeFromString<UserProfileDto>(raw) }
                .getOrNull()
                ?.takeIf { it.userId != null }
                ?.let(::toUser)
        }

    private fun ensureOk(response: UserProfileDto) {
        if (!response.isOk) {
            // A null or blank server error is replaced by a fixed message, and the server code is
            // passed along.
            throw AccountException(
                response.error?.takeIf { it.isNotBlank() } ?: "Đăng nhập không thành công.",
                response.code,
            )
        }
    }

    /**
     * For the name, a non-blank fullName comes first, then userName, then the id. For example,
     * fullName "" with userName null and userId 42 gives "42".
     */
    private fun toUser(profile: UserProfileDto) = User(
        id = profile.userId.toString(),
        name = profile.fullName?.takeIf { it.isNotBlank() } ?: profile.userName ?: profile.userId.toString(),
        avatarUrl = profile.avatar?.takeIf { it.isNotBlank() },
        unit = profile.unitName,
        position = profile.positionName,
    )
}
