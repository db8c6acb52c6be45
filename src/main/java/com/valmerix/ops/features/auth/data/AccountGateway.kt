package com.valmerix.ops.features.auth.data

import com.valmerix.ops.core.network.HttpClient
import com.valmerix.ops.core.security.PayloadCipher
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.ResponseBody
import retrofit2.HttpException

/**
 * The account gateway — wraps [AuthApi] so each call is encrypted on the way out and decrypted
 * on the way in, exposing plain [UserProfileDto]s and [AccountException]s.
 */
class AccountGateway(private val api: AuthApi) {

    suspend fun signIn(request: AccountRequest): UserProfileDto = call { api.signIn(seal(request)) }

    suspend fun verify(request: AccountRequest): UserProfileDto = call { api.verify(seal(request)) }

    suspend fun signOut(request: AccountRequest): UserProfileDto = call { api.signOut(seal(request)) }

    suspend fun forgotPassword(request: AccountRequest): UserProfileDto =
        call { api.forgotPassword(seal(request)) }

    /**
     * This call sends no request body, so nothing is sealed.
     */
    suspend fun me(): UserProfileDto = call { api.me() }

    private fun seal(request: AccountRequest): EncryptedBody =
        EncryptedBody(PayloadCipher.encrypt(HttpClient.json.encodeToString(request)))

    /** The endpoints return the encrypted payload as a possibly quoted string body; an HTTP 400
     *  carries a status message that is rethrown as an [AccountException]. */
    private suspend fun call(block: suspend () -> ResponseBody): UserProfileDto {
        val raw = try {
            block().string()
        } catch (e: HttpException) {
            // Only a 400 becomes an AccountException. Every other HTTP status is rethrown
            // unchanged as HttpException.
            if (e.code() == 400) {
                throw AccountException(statusMessage(e) ?: "Yêu cầu không hợp lệ.")
            }
            throw e
        }
        // The body may arrive as a JSON string literal, so whitespace and one pair of surrounding
        // quotes are stripped before decrypting. A bare payload passes through unchanged.
        val b64 = raw.trim().removeSurrounding("\"")
        return HttpClient.json.decodeFromString(PayloadCipher.decrypt(b64))
    }

    /**
     * Any failure while reading or parsing the error body yields null, so the caller uses its
     * fallback message.
     */
    private fun statusMessage(e: HttpException): String? = runCatching {
        val body = e.response()?.errorBody()?.string() ?: return null
        HttpClient.json.decodeFromString<StatusMessageDto>(body).message
    }.getOrNull()
}
