/*
 * Receives Firebase Cloud Messaging callbacks and routes each push. Token changes go to the
 * injected registration, and incoming-call data goes to the voice feature. Every other push is
 * offered to the dws library and then shown as a notification if it has visible text and posting
 * is permitted. The notification id comes from the message id and also serves as the PendingIntent
 * request code, so a repeat of the same id replaces the earlier notification and updates its
 * intent.
 */
package com.valmerix.ops.features.notifications.data

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.valmerix.ops.R
import com.valmerix.ops.features.notifications.application.LegacyPush
import com.valmerix.ops.features.notifications.presentation.PushTapActivity
import com.valmerix.ops.features.voice.VoiceCalls
import com.obrerio.android.DwsAndroid
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.android.ext.android.inject

/** FCM receiver: forwards new tokens and shows incoming pushes as notifications. */
class DwsMessagingService : FirebaseMessagingService() {

    private val registration: PushRegistration by inject()
    private val voice: VoiceCalls by inject()

    override fun onNewToken(token: String) {
        registration.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Incoming-call pushes go to the voice feature, not the notification shade.
        if (message.data["type"] == "incoming_call") {
            voice.onIncomingCallPush(message.data)
            return
        }

        // Hand the push to the dws library once it is initialized.
        if (DwsAndroid.isInitialized) {
            // The dws library gets the push even when the checks below later skip showing it.
            DwsAndroid.instance.deliverPushMessage(
                message.data,
                message.notification?.title,
                message.notification?.body,
            )
        }

        // Fields from the notification payload win over the same keys in the data map.
        val title = message.notification?.title ?: message.data["title"]
        val body = message.notification?.body ?: message.data["body"]
        // A push with only a title or only a body still shows.
        if (title.isNullOrBlank() && body.isNullOrBlank()) return

        // On Android 13 and later, posting without POST_NOTIFICATIONS is refused, so this returns
        // early; older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // Tapping opens PushTapActivity with the push's data as extras.
        val openIntent = Intent(this, PushTapActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            message.data.forEach { (k, v) -> putExtra(k, v) }
        }

        // Pushes carrying a transfer id get a "Nhận văn thư" (accept-letter)
        // action, which also routes through PushTapActivity.
        val transferId = LegacyPush.transferId(message.data)
        // Fallback order is dws_message_id, then the FCM id, then the current nanosecond time,
        // which makes an id-less push unique.
        val messageId = message.data["dws_message_id"]
            ?: message.messageId ?: System.nanoTime().toString()
        // The hash folds the string into the Int that notify and getActivity need; two ids with
        // equal hashes replace each other.
        val notifId = messageId.hashCode()
        val contentIntent = PendingIntent.getActivity(
            this, notifId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, "dws_default")
            .setSmallIcon(R.mipmap.ic_launcher_adaptive_fore)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        if (transferId != null) {
            // Copying keeps the accept extras out of the tap intent, and request code notifId + 1
            // keeps its PendingIntent from overwriting the tap one.
            val acceptIntent = Intent(openIntent)
                .putExtra("dowaoffice_store", "1")
                .putExtra(NOTIFICATION_ID, notifId)
            builder.addAction(
                0, "Nhận văn thư",
                PendingIntent.getActivity(
                    this, notifId + 1, acceptIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        NotificationManagerCompat.from(this).notify(notifId, builder.build())
    }

    companion object {
        // Extra key carrying the id of the shown notification.
        const val NOTIFICATION_ID = "dowaoffice_notification_id"
    }
}
