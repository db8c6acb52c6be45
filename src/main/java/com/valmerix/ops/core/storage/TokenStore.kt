package com.valmerix.ops.core.storage

import android.content.Context

/** Keeps the office session token (also the SIP password) in the app's private preferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString(KEY, null)

    fun write(token: String) {
        prefs.edit().putString(KEY, token).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "token"
    }
}
