package com.obrerio.android.domain.push

/**
 * One push's routable target, carried on the payload's `dws_action` key. The data keys:
 *
 *  - `dws_action`     : `screen` | `url` | `miniapp` | (omitted => no action, other => Inbox)
 *  - `dws_message_id` : the message id
 *  - `dws_app_id` `dws_url` `dws_path` `dws_params` : the target
 */
sealed class PushAction {
    abstract val messageId: String?

    /** Open the Notification Inbox. */
    data class OpenInbox(override val messageId: String?) : PushAction()

    /** Open a host screen route. */
    data class OpenScreen(override val messageId: String?, val route: String) : PushAction()

    /** Open a URL. */
    data class OpenUrl(override val messageId: String?, val url: String) : PushAction()

    /** Launch a mini-app (id + optional path + params). */
    data class OpenMiniApp(
        override val messageId: String?,
        val appId: String,
        val path: String?,
        val params: String?,
    ) : PushAction()

    companion object {
        /**
         * Parse a push's data map into a [PushAction]. Returns `null` when there is
         * no `dws_action`. Empty target values count as missing.
         */
        fun fromData(data: Map<String, String?>): PushAction? {
            // A key present with a null value returns null, the same as an absent key.
            val action = data["dws_action"] ?: return null
            val messageId = data["dws_message_id"]
            // Only target values pass through `s`; messageId is read as is, so an empty id stays
            // empty.
            fun s(key: String): String? = data[key]?.takeIf { it.isNotEmpty() }
            val appId = s("dws_app_id")
            val url = s("dws_url")
            val path = s("dws_path")
            // A known action without its target, or any unknown action, falls back to OpenInbox.
            // `screen` takes its route from `dws_path`.
            return when {
                action == "miniapp" && appId != null -> OpenMiniApp(messageId, appId, path, s("dws_params"))
                action == "url" && url != null -> OpenUrl(messageId, url)
                action == "screen" && path != null -> OpenScreen(messageId, path)
                else -> OpenInbox(messageId)
            }
        }

        /** Build a [PushAction] from a JSON object by mapping it onto the data keys. */
        fun fromJson(json: Map<String, Any?>, messageId: String?): PushAction {
            // A non-string `type` or target becomes null through `as?`.
            val type = json["type"] as? String
            val data = mutableMapOf<String, String?>(
                "dws_action" to (type ?: "none"),
                "dws_message_id" to messageId,
                "dws_app_id" to (json["appId"] as? String),
                "dws_path" to (json["path"] as? String),
                "dws_params" to (json["params"] as? String),
                "dws_url" to (json["url"] as? String),
            )
            // Cannot fail: `dws_action` is never null here (`none` without a type), so fromData
            // gives OpenInbox, not null.
            return fromData(data)!!
        }
    }
}
