package com.obrerio.android.application.port

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo

/**
 * Server-mediated identity.
 *
 * `userAssertion` / `sessionHandle` are treated as SECRETS by callers:
 * NEVER in UI strings, log tags or exception messages.
 */
interface IdentityRepository {
    /** Returns a pair of strings produced by the server for the login. */
    @Throws(DwsBackendException::class)
    suspend fun login(appId: String, userAssertion: String): Pair<String, String>

    /** Server-mediated validity check; false = session dead. */
    suspend fun checkSession(appId: String, sessionHandle: String): Boolean

    /**
     * Takes the session handle, one of the secrets named above, so it must stay out of any log or
     * exception raised while logging out.
     */
    suspend fun logout(appId: String, sessionHandle: String)

    /** Returns a pair of strings exactly as the server produced them. */
    @Throws(DwsBackendException::class)
    suspend fun contactCode(appId: String, userAssertion: String, kind: ContactKind): Pair<String, String>

    /** Message template details for the subscribe dialog. */
    suspend fun messageTemplates(appId: String, templateIds: List<String>): List<MessageTemplateInfo>

    /** Subscribe exchange: per-template server result. */
    suspend fun subscribe(appId: String, userAssertion: String, decisions: Map<String, String>): Map<String, String>
}
