/*
 * Maps identity operations onto HTTP calls through a shared DwsApiClient: login, session checks,
 * logout, contact codes, message template lookup and subscription decisions. Each method builds a
 * request map, sends it with postJson or getJson, and reads the reply with the json helpers asMap,
 * str, bool and asList. Fields that must be present, code and sessionHandle, go through missing,
 * which throws DwsBackendException; other absent strings fall back to empty text or null. The only
 * state held is the client.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.application.port.IdentityRepository
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.json.asList
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.str

/** [IdentityRepository] backed by the runtime auth, user and message endpoints. */
class HttpIdentityRepository(private val api: DwsApiClient) : IdentityRepository {

    /**
     * Returns the code first and the session handle second; if either field is absent the call
     * throws INVALID_RESPONSE instead of returning a partial pair.
     */
    override suspend fun login(appId: String, userAssertion: String): Pair<String, String> {
        val data = asMap(
            api.postJson("api/v1/runtime/auth/login", mapOf("appId" to appId, "userAssertion" to userAssertion)),
        )
        val code = data.str("code") ?: missing("code")
        val handle = data.str("sessionHandle") ?: missing("sessionHandle")
        return code to handle
    }

    override suspend fun checkSession(appId: String, sessionHandle: String): Boolean {
        val data = asMap(
            api.postJson(
                "api/v1/runtime/auth/check-session",
                mapOf("appId" to appId, "sessionHandle" to sessionHandle),
            ),
        )
        // The result is whatever bool reads from the valid field of the reply.
        return data.bool("valid")
    }

    override suspend fun logout(appId: String, sessionHandle: String) {
        api.postJson("api/v1/runtime/auth/logout", mapOf("appId" to appId, "sessionHandle" to sessionHandle))
    }

    override suspend fun contactCode(
        appId: String,
        userAssertion: String,
        kind: ContactKind,
    ): Pair<String, String> {
        // PHONE is sent as 0, every other kind as 1.
        val wireKind = if (kind == ContactKind.PHONE) 0 else 1
        val data = asMap(
            api.postJson(
                "api/v1/runtime/user/contact-code",
                mapOf("appId" to appId, "userAssertion" to userAssertion, "kind" to wireKind),
            ),
        )
        val code = data.str("code") ?: missing("code")
        // Unlike code, masked is optional, so an absent value yields an empty string rather than
        // an error.
        val masked = data.str("masked") ?: ""
        return code to masked
    }

    override suspend fun messageTemplates(
        appId: String,
        templateIds: List<String>,
    ): List<MessageTemplateInfo> {
        // Template ids travel as one comma-joined query value, e.g. listOf("a", "b") becomes
        // "a,b"; an empty list sends an empty string.
        val raw = api.getJson(
            "api/v1/runtime/apps/${encodedAppId(appId)}/message-templates",
            mapOf("ids" to templateIds.joinToString(",")),
        )
        // Each list element becomes one template; a missing templateId or title becomes an empty
        // string, while description stays null when absent.
        return asList(raw).map { asMap(it) }.map { t ->
            MessageTemplateInfo(
                templateId = t.str("templateId").orEmpty(),
                title = t.str("title").orEmpty(),
                description = t.str("description"),
            )
        }
    }

    override suspend fun subscribe(
        appId: String,
        userAssertion: String,
        decisions: Map<String, String>,
    ): Map<String, String> {
        // The reply's decisions object is rebuilt as String to String by calling toString on each
        // value, so a number such as 1 comes back as "1".
        val data = asMap(
            api.postJson(
                "api/v1/runtime/message/subscribe",
                mapOf("appId" to appId, "userAssertion" to userAssertion, "decisions" to decisions),
            ),
        )
        // Re-pack into String->String.
        return asMap(data["decisions"]).mapValues { (_, v) -> v.toString() }
    }

    /**
     * Returning Nothing lets callers put it after the elvis operator, so the declared field type
     * stays non-null.
     */
    private fun missing(field: String): Nothing =
        throw DwsBackendException("INVALID_RESPONSE", "No $field in the response.")
}
