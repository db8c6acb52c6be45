package com.valmerix.ops.features.office.application

import android.content.Context

import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.auth.application.SessionManager
import com.obrerio.android.DwsAndroid
import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.storage.FileKeyValueStore

import java.io.File

/**
 * `supper.storage.*` mini-app APIs backed by a file store at
 * `supper/store.json`.
 *
 * Two keys are bound to auth state instead of the plain file store:
 * `token` is read from [TokenStore] and written through
 * [SessionManager.adopt], and `userInfo` is readable only while a token
 * exists, falling back to the profile cached in [DeviceStore].
 */
class SupperStorageApis(
    context: Context,
    private val tokens: TokenStore,
    private val device: DeviceStore,
    private val session: SessionManager,
) {
    private val store = FileKeyValueStore(File(context.filesDir, "supper/store.json"))

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("supper.storage.get") { call ->
            firstParty(call) { get(key(call)) }
        }
        dws.registerMiniAppApi("supper.storage.set") { call ->
            firstParty(call) { set(key(call), call.params["value"]) }
        }
        dws.registerMiniAppApi("supper.storage.remove") { call ->
            firstParty(call) { remove(key(call)) }
        }
    }

    private suspend fun get(key: String): Any? = when (key) {
        // The token is never served from the file store, so a "token" entry in the file has no
        // effect on reads.
        TOKEN -> tokens.read()
        USER_INFO -> {
            // Only readable while a token exists; a missing stored profile
            // falls back to the device's cached one.
            if (tokens.read() == null) null
            else store.get(USER_INFO) ?: device.cachedProfile
                ?.let { runCatching { Json.parseObject(it) }.getOrNull() }
        }
        else -> store.get(key)
    }

    private suspend fun set(key: String, value: Any?): Any? = when (key) {
        USER_INFO -> {
            // Only a JSON object is accepted; a list or string throws.
            val profile = value as? Map<*, *>
                ?: throw DwsBridgeException.invalid("userInfo must be an object.")
            // The session validates the profile before it is persisted.
            runCatching { session.saveProfile(Json.stringify(profile)) }
                .onFailure { e ->
                    throw DwsBridgeException.invalid(
                        "userInfo is not a Brightfield user: ${e.message}",
                    )
                }
            // Runs only after the session accepted the profile, because a failed saveProfile
            // throws first, so a rejected profile never reaches the file store.
            store.set(USER_INFO, profile)
            null
        }
        TOKEN -> {
            // A non-string value becomes empty and is rejected; " abc " is adopted as "abc".
            val token = (value as? String)?.trim().orEmpty()
            if (token.isEmpty()) {
                throw DwsBridgeException.invalid("token must be a non-empty string.")
            }
            // Adopting a token requires a profile set earlier via userInfo.
            if (!session.adopt(token)) {
                throw DwsBridgeException.invalid("Set \"userInfo\" before \"token\".")
            }
            null
        }
        else -> {
            // A null value is passed through to the store unchanged.
            store.set(key, value)
            null
        }
    }

    private suspend fun remove(key: String): Any? {
        // Keys are trimmed before this check, so " token " also ends the session.
        if (key == TOKEN) {
            // Removing the token drops the stored userInfo and ends the session.
            store.remove(USER_INFO)
            session.forget()
        } else {
            store.remove(key)
        }
        return null
    }

    private fun key(call: MiniApiCall): String {
        val key = (call.params["key"] as? String)?.trim().orEmpty()
        // The length is counted after trimming, so a whitespace-only key fails; 256 characters
        // pass and 257 fail.
        if (key.isEmpty() || key.length > 256) {
            throw DwsBridgeException.invalid("key must be 1-256 characters.")
        }
        return key
    }

    private companion object {
        const val TOKEN = "token"
        const val USER_INFO = "userInfo"
    }
}
