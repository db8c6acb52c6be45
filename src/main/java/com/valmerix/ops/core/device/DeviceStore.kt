package com.valmerix.ops.core.device

import android.content.Context
import android.content.SharedPreferences

/**
 * The ids the office server gave this device and user, the phone waiting for its OTP and the
 * signed-in profile JSON (without its token), in the app's private preferences.
 */
class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    /** The server's `tbID`. */
    var deviceId: Int?
        get() = prefs.int("tbID")
        set(value) = prefs.put("tbID", value?.toString())

    /** The server's `UId`. */
    var userId: Int?
        get() = prefs.int("UId")
        set(value) = prefs.put("UId", value?.toString())

    var pendingPhone: String?
        get() = prefs.getString("pendingPhone", null)
        set(value) = prefs.put("pendingPhone", value)

    var cachedProfile: String?
        get() = prefs.getString("profile", null)
        set(value) = prefs.put("profile", value)

    private fun SharedPreferences.int(key: String): Int? = getString(key, null)?.toIntOrNull()

    private fun SharedPreferences.put(key: String, value: String?) {
        edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
