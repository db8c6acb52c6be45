/*
 * Sends device push operations to the runtime push endpoints through a shared DwsApiClient:
 * registering and unregistering a token, fetching the inbox and marking a message opened. Optional
 * request fields are added only when non-null, so they are left out of the body instead of being
 * sent as null. Inbox entries become InboxItem values, and each item's id is passed to
 * PushAction.fromJson together with its action object.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.application.port.PushRepository
import com.obrerio.android.domain.push.InboxItem
import com.obrerio.android.domain.push.PushAction
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.json.asList
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.bool
import com.obrerio.android.infrastructure.json.str
import java.net.URLEncoder

/** [PushRepository] backed by the runtime push endpoints. */
class HttpPushRepository(private val api: DwsApiClient) : PushRepository {

    override suspend fun register(token: String, userAssertion: String?, locale: String?, appVersion: String?) {
        api.postJson(
            "api/v1/runtime/push/devices",
            buildMap<String, Any?> {
                put("token", token)
                // This class always sends platform as 0.
                put("platform", 0)
                if (userAssertion != null) put("userAssertion", userAssertion)
                if (locale != null) put("locale", locale)
                if (appVersion != null) put("appVersion", appVersion)
            },
        )
    }

    override suspend fun unregister(token: String) {
        api.postJson("api/v1/runtime/push/devices/unregister", mapOf("token" to token))
    }

    override suspend fun inbox(userAssertion: String, limit: Int): List<InboxItem> {
        val data = api.postJson(
            "api/v1/runtime/push/inbox",
            mapOf("userAssertion" to userAssertion, "limit" to limit),
        )
        // Absent strings become empty, imageUrl stays null when missing; the id is read once
        // because both the item and PushAction.fromJson need it.
        return asList(data).map { asMap(it) }.map { m ->
            val id = m.str("id").orEmpty()
            InboxItem(
                id = id,
                title = m.str("title").orEmpty(),
                body = m.str("body").orEmpty(),
                imageUrl = m.str("imageUrl"),
                action = PushAction.fromJson(asMap(m["action"]), id),
                createdAt = m.str("createdAt").orEmpty(),
                opened = m.bool("opened"),
            )
        }
    }

    override suspend fun opened(messageId: String, userAssertion: String?) {
        // URLEncoder escapes the message id before it goes into the path, so a slash in the id
        // becomes %2F instead of adding a segment; with no assertion an empty map is posted.
        api.postJson(
            "api/v1/runtime/push/messages/${URLEncoder.encode(messageId, "UTF-8")}/opened",
            if (userAssertion != null) mapOf("userAssertion" to userAssertion) else emptyMap(),
        )
    }
}
