package com.valmerix.ops.features.voice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import com.valmerix.ops.R
import com.valmerix.ops.features.voice.presentation.CallActivity
import com.valmerix.ops.features.voice.sip.SipPhone

/**
 * Thông báo cuộc gọi, dùng 2 kênh:
 *   • dws_call_incoming (IMPORTANCE_HIGH): heads-up cuộc gọi đến với
 *     CallStyle.forIncomingCall; kênh tắt âm và rung riêng của app.
 *   • dws_call_ongoing (IMPORTANCE_LOW): thanh "đang trong cuộc gọi"
 *     (ongoing + chronometer), không âm.
 * Kênh cũ dws_call_ring bị xoá khi tạo kênh.
 */
object CallNotifications {
    const val ID = 7101 // thanh "đang trong cuộc gọi"
    private const val CHANNEL_ONGOING = "dws_call_ongoing"
    private const val CHANNEL_RING = "dws_call_incoming" // heads-up cuộc gọi đến
    private const val CHANNEL_RING_OLD = "dws_call_ring" // kênh cũ — xoá khi ensure
    private const val MISSED_ID = 7102
    const val RING_ID = 7103 // thông báo cuộc gọi đến (kênh dws_call_incoming)

    /**
     * Incoming maps to RING_ID; every other phase, including ended ones, maps to ID.
     */
    fun idOf(c: SipPhone.CallSnapshot) =
        if (c.phase == SipPhone.Phase.Incoming) RING_ID else ID

    /** Idempotent; đồng thời xoá kênh cũ dws_call_ring. */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Removing the old channel stops it from lingering in the system settings next to
        // dws_call_incoming.
        if (nm.getNotificationChannel(CHANNEL_RING_OLD) != null) {
            nm.deleteNotificationChannel(CHANNEL_RING_OLD)
        }
        // Kênh cuộc gọi đến (IMPORTANCE_HIGH để hiện heads-up); app không phát âm/rung riêng.
        if (nm.getNotificationChannel(CHANNEL_RING) == null) {
            // Created only when absent, so a changed sound or importance here does not reach an
            // existing channel on installs that already have it.
            NotificationChannel(CHANNEL_RING, "Cuộc gọi đến", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Hiện cuộc gọi tới máy nhánh của bạn (chuông theo chế độ âm thanh của máy)"
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(this)
            }
        }
        // Kênh "đang trong cuộc gọi" (IMPORTANCE_LOW, không âm).
        if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
            NotificationChannel(CHANNEL_ONGOING, "Cuộc gọi đang diễn ra", NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(this)
            }
        }
    }

    /** `forService` = dùng CallStyle.forOngoingCall; ngược lại thêm nút "Gác máy".
     * `line` (tên máy nhánh) hiện ở dòng phụ của thông báo cuộc gọi đến. */
    fun build(
        context: Context,
        c: SipPhone.CallSnapshot,
        forService: Boolean,
        line: String? = null,
    ): Notification {
        ensureChannels(context)
        // A blank name falls back to the number, so the title is never empty.
        val name = c.name?.takeIf { it.isNotBlank() } ?: c.number
        val caller = Person.Builder().setName(name).setImportant(true).build()
        // Request codes 0, 1 and 2 differ, so FLAG_UPDATE_CURRENT cannot make the show, hangup and
        // answer PendingIntents overwrite each other.
        val open = activity(context, 0, CallActivity.showIntent(context))
        val hang = broadcast(context, 1, CallActionReceiver.HANGUP)

        if (c.phase == SipPhone.Phase.Incoming) {
            val answer = activity(context, 2, CallActivity.answerIntent(context))
            // Example: name "An", number "101", info null, line "12" gives "101 · máy 12". With no
            // name, no info and no line it gives "DowaOffice".
            val sub = listOfNotNull(
                c.number.takeIf { !c.name.isNullOrBlank() }, // hiện số khi tiêu đề đã là tên
                c.info,
                line?.let { "máy $it" },
            ).joinToString(" · ").ifEmpty { "DowaOffice" }
            val b = NotificationCompat.Builder(context, CHANNEL_RING)
                .setSmallIcon(R.drawable.ic_call_small)
                .setContentTitle(name)
                .setContentText("Cuộc gọi đến · $sub")
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true) // cập nhật không báo lại
                .setContentIntent(open) // chạm vào thông báo mở màn gọi
                // Full-screen intent cũng mở màn gọi
                .setFullScreenIntent(open, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, hang, answer))
            return b.build()
        }

        val sub = when (c.phase) {
            SipPhone.Phase.Dialing -> "Đang gọi…"
            SipPhone.Phase.Ringing -> "Đang đổ chuông…"
            else -> "Cuộc gọi DowaOffice"
        }
        val b = NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_call_small)
            .setContentTitle(name)
            .setContentText(sub)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true) // không âm khi cập nhật
            .setContentIntent(open)
        // Đồng hồ đếm giờ chỉ khi đã có connectedAt.
        c.connectedAt?.let { b.setWhen(it).setUsesChronometer(true).setShowWhen(true) }
        // Uses CallStyle only when posted for the service; otherwise a plain "Gác máy" action
        // carries the same hangup intent.
        if (forService) {
            b.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hang))
        } else {
            b.addAction(R.drawable.ic_call_end, "Gác máy", hang)
        }
        return b.build()
    }

    /** Thông báo đang kết nối tổng đài: ongoing thường, không CallStyle, không âm. */
    fun connecting(context: Context, caller: String, line: String?): Notification {
        ensureChannels(context)
        // Example: caller "101" gives "Cuộc gọi đến: 101"; a blank caller gives just "Cuộc gọi
        // đến".
        val who = listOf("Cuộc gọi đến", caller.ifBlank { null }).filterNotNull().joinToString(": ")
        // Example: line "12" gives "Máy 12 · Đang kết nối tổng đài…".
        val sub = listOfNotNull(line?.let { "Máy $it" }, "Đang kết nối tổng đài…")
            .joinToString(" · ")
        return NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_call_small)
            .setContentTitle(who)
            .setContentText(sub)
            .setCategory(Notification.CATEGORY_CALL)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }

    /** Cuộc gọi đến → huỷ ID, hiện RING_ID; phase khác → huỷ RING_ID, hiện ID. */
    fun show(context: Context, c: SipPhone.CallSnapshot, forService: Boolean) {
        // Without permission nothing is posted, and any bar already showing is left as it is.
        if (!allowed(context)) return
        val nm = NotificationManagerCompat.from(context)
        // Any exception from cancel or notify is dropped, so show() never throws to its caller.
        runCatching {
            // Cancel the other id before posting, so the incoming bar (RING_ID) and the ongoing
            // bar (ID) never show together.
            nm.cancel(if (c.phase == SipPhone.Phase.Incoming) ID else RING_ID)
            nm.notify(idOf(c), build(context, c, forService))
        }
    }

    fun cancel(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        // Both call ids are cleared whatever the phase; the missed-call notice (MISSED_ID) stays.
        nm.cancel(ID)
        nm.cancel(RING_ID)
    }

    /** Chỉ true khi có quyền POST_NOTIFICATIONS (Android 13+) và thông báo của app đang bật. */
    fun canAlert(context: Context): Boolean =
        allowed(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Cuộc gọi nhỡ → thông báo riêng trên kênh dws_default (id MISSED_ID). */
    fun missed(context: Context, c: SipPhone.CallSnapshot) {
        if (!allowed(context)) return
        // Example: name "An", number "101" gives "An (101)"; with no or a blank name it gives just "101".
        val who = c.name?.takeIf { it.isNotBlank() }?.let { "$it (${c.number})" } ?: c.number
        val sub = listOfNotNull(who, c.info).joinToString(" · ")
        val n = NotificationCompat.Builder(context, "dws_default")
            .setSmallIcon(R.drawable.ic_call_small)
            .setContentTitle("Cuộc gọi nhỡ")
            .setContentText(sub)
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .build()
        // Shares MISSED_ID with missedPush, so a newer missed call replaces the previous notice
        // instead of stacking.
        runCatching { NotificationManagerCompat.from(context).notify(MISSED_ID, n) }
    }

    /** Cuộc gọi nhỡ báo qua push: người gọi, máy nhánh và lý do (nếu có). */
    fun missedPush(context: Context, caller: String, line: String?, why: String?) {
        if (!allowed(context)) return
        val sub = listOfNotNull(caller.ifBlank { null }, line?.let { "máy $it" }, why)
            .joinToString(" · ")
        val n = NotificationCompat.Builder(context, "dws_default")
            .setSmallIcon(R.drawable.ic_call_small)
            .setContentTitle("Cuộc gọi nhỡ") // cùng tiêu đề với missed()
            .setContentText(sub)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sub))
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(MISSED_ID, n) }
    }

    /**
     * Below API 33 there is no runtime notification permission, so this is always true there.
     */
    private fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Android 12+ requires an explicit mutability flag. FLAG_UPDATE_CURRENT refreshes the extras
     * of an existing PendingIntent with the same code.
     */
    private fun activity(context: Context, code: Int, intent: Intent) =
        PendingIntent.getActivity(
            context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun broadcast(context: Context, code: Int, action: String) =
        PendingIntent.getBroadcast(
            context, code,
            Intent(context, CallActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
