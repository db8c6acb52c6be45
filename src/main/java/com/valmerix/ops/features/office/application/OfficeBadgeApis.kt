package com.valmerix.ops.features.office.application

import android.content.Context
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * OfficeBadgeApis — bridge badge cho icon ứng dụng.
 *
 *  - `dowaoffice.appBadge({count})` — gắn số lên icon ứng dụng qua ShortcutBadger (0..999).
 *
 * Chỉ mini-app first-party được gọi (qua firstParty).
 */
class OfficeBadgeApis(private val context: Context) {

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.appBadge") { call ->
            firstParty(call) {
                // Any Number is accepted and fractions are truncated, so 2.7 becomes 2; a missing
                // or non-numeric count throws.
                val count = (call.params["count"] as? Number)?.toInt()
                    ?: throw DwsBridgeException.invalid("Thiếu \"count\".")

                // Clamp to 0..999, so 1500 shows as 999 and -3 becomes 0, which clears the badge.
                mapOf("supported" to set(count.coerceIn(0, MAX)))
            }
        }
    }

    /**
     * Đặt số badge trên icon ứng dụng (0 thì xoá). Launcher không hỗ trợ hoặc lỗi thì trả về false.
     */
    fun set(count: Int): Boolean =
        runCatching {
            if (count > 0) ShortcutBadger.applyCount(context, count) else ShortcutBadger.removeCount(context)
        }.getOrDefault(false)

    private companion object {
        const val MAX = 999
    }
}
