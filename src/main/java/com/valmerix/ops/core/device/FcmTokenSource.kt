package com.valmerix.ops.core.device

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/** The FCM registration token, or an empty one where Firebase is not set up or gives none. */
class FcmTokenSource {
    suspend fun token(): String =
        try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ""
        }
}
