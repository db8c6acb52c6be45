package com.valmerix.ops.features.notifications.domain

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.obrerio.android.domain.push.InboxItem

/**
 * Push token registration and the notification inbox.
 */
interface NotificationRepository {
    /** Registers the push token. */
    suspend fun register(token: String): Either<Failure, Unit>

    /** Unregisters the push token. */
    suspend fun unregister(token: String): Either<Failure, Unit>

    /** Loads the inbox items. */
    suspend fun inbox(): Either<Failure, List<InboxItem>>

    /** Marks one item opened. */
    suspend fun markOpened(messageId: String)
}
