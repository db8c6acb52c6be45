package com.obrerio.android.application.port

import com.obrerio.android.domain.push.InboxItem

/** Mini-app push transport: registration, inbox and opened receipts. */
interface PushRepository {
    /** Device-token registration. */
    suspend fun register(
        token: String,
        userAssertion: String?,
        locale: String?,
        appVersion: String?,
    )

    /**
     * Takes only the token, unlike [register], which also ties it to a user assertion.
     */
    suspend fun unregister(token: String)

    /** Notifications for [userAssertion]. */
    suspend fun inbox(userAssertion: String, limit: Int): List<InboxItem>

    /** User-opened receipt for a notification. */
    suspend fun opened(messageId: String, userAssertion: String?)
}
