/*
 * Forwards custom events and batches of log entries from the page to the platform service. Events
 * are tagged with the page's app, and logs with its app id and entry route. Both handlers answer
 * null.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.application.host.LogItem
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** `telemetry.*` —— 自定义埋点 / 实时日志（转发给平台事件处理器）。 */
class TelemetryApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) {
        host.register("telemetry.track") { ctx ->
            val event = ctx.string("event")
            // An event name of 1 to 100 characters passes, and props that are not supplied become
            // an empty map.
            if (event.isEmpty() || event.length > 100) throw DwsBridgeException.invalid("event must be 1-100 characters.")
            c.services.platform().reportEvent(event, c.app, ctx.optMap("props") ?: emptyMap())
            null
        }
        host.register("telemetry.log") { ctx ->
            val logs = (ctx.params["logs"] as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }.take(MAX_LOGS).map {
                // If logs is not a list, the batch is empty. Items that are not maps are dropped
                // before the first MAX_LOGS are kept, so 250 maps report 200. A missing time
                // becomes 0, a missing level becomes "info", and other missing fields become empty
                // strings.
                LogItem(
                    time = (it["time"] as? Number)?.toLong() ?: 0L,
                    level = (it["level"] ?: "info").toString(),
                    msg = (it["msg"] ?: "").toString(),
                    tag = (it["tag"] ?: "").toString(),
                    key = (it["key"] ?: "").toString(),
                )
            }
            c.services.platform().reportRealTimeLog(c.app.appId, c.entry.route, logs)
            null
        }
    }

    private companion object {
        const val MAX_LOGS = 200
    }
}
