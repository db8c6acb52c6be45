package com.valmerix.ops.features.notifications.data

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * 푸시 토큰 등록/해제. Firebase(FCM)가 초기화되어 있고 알림 권한이 있을 때만 동작한다 —
 * 미구성/권한 거부 상태에서는 조용히 건너뛴다.
 */
class PushRegistration(
    private val context: Context,
    private val notifications: NotificationRepository,
    private val scope: CoroutineScope,
) {
    /** 이 빌드에 푸시(FCM)가 구성되어 있는가 — 초기화된 FirebaseApp이 있을 때만 true. */
    val enabled: Boolean
        get() = FirebaseApp.getApps(context).isNotEmpty()

    /** 현재 FCM 토큰을 서버에 등록한다. */
    fun sync() {
        if (!enabled) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        scope.launch {
            // A failed token fetch is logged, not thrown, so it never escapes into the scope.
            runCatching { FirebaseMessaging.getInstance().token.await() }
                .onSuccess { register(it) }
                .onFailure { Log.w("push", "no FCM token: ${it.message}") }
        }
    }

    /** 새 토큰을 서버에 등록. */
    fun onNewToken(token: String) {
        scope.launch { register(token) }
    }

    /** 서버 등록을 해제하고 FCM 토큰을 삭제한다. */
    fun disable() {
        if (!enabled) return
        scope.launch {
            // Read the token before deleting it, since the server can only be told which token to
            // unregister while it still exists. Each step's failure is swallowed, so deletion
            // still runs if the fetch or unregister fails.
            runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()?.let { notifications.unregister(it) }
            runCatching { FirebaseMessaging.getInstance().deleteToken().await() }
        }
    }

    private suspend fun register(token: String) {
        // Registration errors are only logged, with no retry.
        notifications.register(token).onLeft { err ->
            Log.w("push", "registration failed: ${err.message}")
        }
    }
}
