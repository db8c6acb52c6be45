package com.valmerix.ops.features.notifications.presentation

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import com.valmerix.ops.MainActivity
import com.valmerix.ops.features.notifications.application.LegacyPush
import com.valmerix.ops.features.notifications.application.PushRouter
import com.valmerix.ops.navigation.NavCommands
import com.obrerio.android.domain.push.PushAction
import org.koin.android.ext.android.inject

/**
 * Entry point for notification content-intents. The PushRouter is injected (Koin)
 * and the legacy extras are mapped to a [com.obrerio.android.domain.push.PushAction] via
 * [LegacyPush]; when no action maps or navigation isn't attached, MainActivity is
 * started with the extras instead. Cancels the notification that raised this tap.
 */
class PushTapActivity : ComponentActivity() {

    private val pushRouter: PushRouter by inject()
    private val commands: NavCommands by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.takeIf { it.hasExtra(NOTIFICATION_ID_KEY) }?.let { routed ->
            NotificationManagerCompat.from(this).cancel(routed.getIntExtra(NOTIFICATION_ID_KEY, 0))
            // Removing the id keeps it out of the map handed to LegacyPush and out of the extras
            // forwarded to MainActivity.
            routed.removeExtra(NOTIFICATION_ID_KEY)
        }

        // With no extras at all the action is null, and the tap falls back to MainActivity.
        val action: PushAction? = intent.extras?.let { bundle ->
            val data = buildMap<String, String?> {
                for (key in bundle.keySet()) {
                    // getString yields null for non-String extras, so those keys are present with
                    // null values.
                    put(key, bundle.getString(key))
                }
            }
            LegacyPush.actionOf(data)
        }
        if (action != null && commands.attached) {
            pushRouter.handle(action)
        } else {
            startActivity(
                Intent(this, MainActivity::class.java).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Finishes in both branches, so this activity never stays on screen.
        finish()
    }

    private companion object {
        const val NOTIFICATION_ID_KEY = "dowaoffice_notification_id"
    }
}
