package com.obrerio.android.application.identity

import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.application.port.IdentityRepository
import com.obrerio.android.application.port.SessionHandleStore
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.shared.DomainException

/** Super-app login, session checks, profile and contact sharing and message-template subscribe. */
class IdentityUseCases(
    private val repository: IdentityRepository,
    private val sessions: SessionHandleStore,
    private val consent: ConsentPort,
) {
    private fun require(account: AccountInfo?): AccountInfo =
        account ?: throw DomainException("ERR_NOT_LOGGED_IN", "No user is signed in to the super-app.")

    /** Resolve the opaque assertion through the host-registered provider. */
    private suspend fun assertion(account: AccountInfo): String =
        account.assertionProvider?.invoke()
            ?: throw DomainException("ERR_NOT_LOGGED_IN", "The host has not configured AccountInfo.assertionProvider.")

    /**
     * `system.login`. After consent, the issued session handle is persisted per
     * (account, mini-app) so it can later be checked via `system.checkSession`.
     */
    suspend fun login(app: AppInfo, account: AccountInfo?, accountKey: String): String {
        val user = require(account)
        // Consent comes first, so declining never invokes the assertion provider or reaches the
        // repository.
        if (!consent.confirmLogin(app)) {
            throw DomainException("ERR_CANCELLED", "Login declined.")
        }
        val (userId, sessionHandle) = repository.login(app.appId, assertion(user))
        // The handle is stored only after the repository login succeeds, so a failed login leaves
        // any earlier handle in place.
        sessions.write(accountKey, app.appId, sessionHandle)
        return userId
    }

    /** `system.checkSession`: throws unless the persisted handle exists and is still valid. */
    suspend fun checkSession(app: AppInfo, accountKey: String) {
        val handle = sessions.read(accountKey, app.appId)
        // Without a stored handle the repository is never asked.
        if (handle == null || !repository.checkSession(app.appId, handle)) {
            throw DomainException("ERR_SESSION_EXPIRED", "The login session is missing or expired.")
        }
    }

    /** Drops the local handle, then tells the repository; repository errors are ignored. */
    suspend fun logout(app: AppInfo, accountKey: String) {
        val handle = sessions.read(accountKey, app.appId) ?: return
        // Deleting before the remote call means a failing repository logout still leaves no local
        // handle.
        sessions.delete(accountKey, app.appId)
        try {
            repository.logout(app.appId, handle)
        } catch (e: DomainException) {
        }
    }

    /** `user.getUserProfile`: consented basic-profile disclosure. */
    suspend fun userProfile(app: AppInfo, account: AccountInfo?, reason: String): Map<String, Any?> {
        val user = require(account)
        if (!consent.confirmUserProfile(app, user, reason)) {
            throw DomainException("ERR_CANCELLED", "Profile sharing declined.")
        }
        // A missing name or avatar is sent as an empty string rather than null.
        return mapOf(
            "userInfo" to mapOf("nickName" to (user.accountName ?: ""), "avatarUrl" to (user.avatarUrl ?: "")),
        )
    }

    /** `contact.getContact`: issue a code and hand it over after consent. */
    suspend fun contact(app: AppInfo, account: AccountInfo?, kind: ContactKind): Pair<String, String> {
        val user = require(account)
        // The code is issued before the consent prompt, because the prompt shows it, so declining
        // still leaves a code issued by the repository.
        val (codeId, code) = repository.contactCode(app.appId, assertion(user), kind)
        if (!consent.confirmContact(app, kind, code)) {
            throw DomainException("ERR_CANCELLED", "Sharing declined.")
        }
        return codeId to code
    }

    /**
     * `service.subscribeMessage`: the user accepts or rejects each requested template
     * through the host consent.
     */
    suspend fun subscribe(
        app: AppInfo,
        account: AccountInfo?,
        templateIds: List<String>,
    ): Map<String, String> {
        val user = require(account)
        // Duplicates are removed before the count check, so ["a", "a", "b"] counts as two ids and
        // passes.
        val distinct = templateIds.distinct()
        if (distinct.isEmpty() || distinct.size > 3) {
            throw DomainException("ERR_INVALID_PARAMS", "tmplIds must hold 1-3 template ids.")
        }
        val templates = repository.messageTemplates(app.appId, distinct)
        if (templates.isEmpty()) {
            throw DomainException("ERR_INVALID_PARAMS", "None of the templates exist for this mini-app.")
        }
        val choices = consent.confirmSubscribe(app, templates) // templateId -> accepted
        // Only templates the repository returned get a decision, and a template absent from the
        // choices or mapped to false is sent as "reject".
        val decisions = templates.associate { tpl ->
            tpl.templateId to (if (choices[tpl.templateId] == true) "accept" else "reject")
        }
        return repository.subscribe(app.appId, assertion(user), decisions)
    }
}
