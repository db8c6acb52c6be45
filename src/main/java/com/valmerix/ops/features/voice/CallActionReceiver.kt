package com.valmerix.ops.features.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Nút "Gác máy" trên heads-up / thanh trạng thái — chỉ HANGUP.
 * Nhận/Màn hình gọi dùng PendingIntent<Activity> (xem [CallNotifications]).
 */
class CallActionReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved lazily from Koin on first access, so only a HANGUP broadcast touches VoiceCalls.
     */
    private val voice: VoiceCalls by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // Every action other than HANGUP is ignored, so only the "Gác máy" PendingIntent in
        // CallNotifications has any effect here.
        if (intent.action == HANGUP) voice.hangup()
    }

    companion object {
        const val HANGUP = "com.valmerix.ops.call.HANGUP"
    }
}
