package com.valmerix.ops.features.notifications.data

import android.util.Log
import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.core.network.catching
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.push.InboxItem
import java.util.Locale

/**
 * Push registration and inbox backed by the dws library's push facade.
 * Failures are returned as [Failure]; [markOpened] only logs them.
 */
class DwsNotificationRepository(
    private val dws: () -> DwsAndroid,
) : NotificationRepository {

    /**
     * dws is invoked on every call, so each call reaches the instance current at that time. The
     * tag follows the default locale when registering, such as "vi-VN".
     */
    override suspend fun register(token: String): Either<Failure, Unit> = catching {
        dws().push.register(token, Locale.getDefault().toLanguageTag())
    }

    override suspend fun unregister(token: String): Either<Failure, Unit> = catching {
        dws().push.unregister(token)
    }

    override suspend fun inbox(): Either<Failure, List<InboxItem>> = catching {
        dws().push.inbox()
    }

    override suspend fun markOpened(messageId: String) {
        // Best-effort: a failed open-count must never surface to the user.
        catching { dws().push.markOpened(messageId) }
            .onLeft { Log.w("push", "open of $messageId not counted: ${it.message}") }
    }
}
