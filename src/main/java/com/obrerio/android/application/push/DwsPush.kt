package com.obrerio.android.application.push

import com.obrerio.android.application.DwsErrors
import com.obrerio.android.application.port.PushRepository
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.push.InboxItem
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.domain.shared.DomainException

/**
 * Push facade for the host: device registration, the inbox and opened receipts. The user is
 * named by the assertion of the current account, read at each call.
 */
class DwsPush(
    private val repository: PushRepository,
    private val account: () -> AccountInfo?,
    private val start: suspend (String, MiniStartOptions) -> MiniAppStartResult,
    private val appVersion: String,
) {
    private suspend fun assertion(): String? = account()?.assertionProvider?.invoke()

    /** Registers the device [token], tied to the signed-in user when there is one. */
    suspend fun register(token: String, locale: String) {
        repository.register(token, assertion(), locale, appVersion)
    }

    suspend fun unregister(token: String) {
        repository.unregister(token)
    }

    /** The signed-in user's notifications; fails with ERR_NOT_LOGGED_IN without a user. */
    suspend fun inbox(): List<InboxItem> {
        val user = assertion() ?: throw DomainException(DwsErrors.NOT_LOGGED_IN, "No user is signed in to the super-app.")
        return repository.inbox(user, INBOX_LIMIT)
    }

    suspend fun markOpened(messageId: String) {
        repository.opened(messageId, assertion())
    }

    private companion object {
        const val INBOX_LIMIT = 50
    }
}
