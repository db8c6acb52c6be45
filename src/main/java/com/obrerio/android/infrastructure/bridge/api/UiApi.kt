/*
 * Registers the `ui.*` bridge handlers on a DwsBridgeHost so mini-app calls reach native dialogs
 * and the page's loading overlay. Each handler reads its arguments from the call context and
 * checks ranges and formats, throwing `invalid` before any surface opens. It then delegates to
 * `c.ui` or `c.chrome` and returns a result map, or null when there is nothing to report. A null
 * from a dismissible dialog becomes a `cancelled` error, so callers never see an empty success.
 * The handlers only exist on the host once `install` has run.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import java.time.format.DateTimeFormatter

/**
 * `ui.*`: native feedback surfaces so a mini-app can confirm an action, ask for input,
 * pick a value or show a busy state. Range and shape checks run here so a failure can
 * name the field.
 *
 * The action sheet, pickers and the prompt reject with `CANCELLED` when dismissed rather
 * than resolving with an empty value. The modal resolves instead, reporting whether it
 * was confirmed.
 */
class UiApi(private val c: PageContext) : ApiGroup {
    override fun install(host: DwsBridgeHost) {
        host.register("ui.toast") { context ->
            val prefix = when (context.optString("icon")) {
                "success" -> "✓ "
                "error" -> "✕ "
                "loading" -> "⏳ "
                else -> ""
            }
            c.ui.toast(
                title = prefix + context.string("title"),
                durationMs = context.optInt("durationMs") ?: 1_500,
            )
            null
        }

        host.register("ui.modal") { context ->
            val confirmed = c.ui.modal(
                title = context.string("title"),
                content = context.optString("content"),
                confirmText = context.optString("confirmText"),
                cancelText = context.optString("cancelText"),
                showCancel = context.optBool("showCancel") ?: true,
                cancelable = context.optBool("cancelable") ?: true,
            )
            // The modal always resolves, and a dismissal shows up as `confirmed` false rather than
            // as an error.
            mapOf("confirmed" to confirmed)
        }

        host.register("ui.actionSheet") { context ->
            val items = context.list("items").map { it.toString() }
            // A list of 0 or 21 entries is rejected here, before the sheet is shown.
            if (items.isEmpty() || items.size > 20) {
                throw DwsBridgeException.invalid("items must hold 1-20 entries.")
            }
            val index = c.ui.actionSheet(items, context.optString("title"))
                ?: throw DwsBridgeException.cancelled()
            mapOf("index" to index)
        }

        host.register("ui.picker") { context ->
            val items = context.list("items").map { it.toString() }
            if (items.isEmpty() || items.size > 500) {
                throw DwsBridgeException.invalid("items must hold 1-500 entries.")
            }
            val index = c.ui.picker(
                items = items,
                title = context.optString("title"),
                selected = context.optInt("selected"),
            )
                ?: throw DwsBridgeException.cancelled()
            // The picker returns an index into the same `items` list, so `value` echoes the entry
            // that was chosen.
            mapOf("index" to index, "value" to items[index])
        }

        host.register("ui.datePicker") { context ->
            val mode = context.optString("mode") ?: "date"
            if (mode !in DATE_MODES) {
                throw DwsBridgeException.invalid("mode must be date, time or datetime.")
            }
            for (field in listOf("value", "min", "max")) {
                // Only fields that are present get checked, and if the parse returns null the call
                // is rejected with the field's name.
                val raw = context.optString(field) ?: continue
                if (parseIsoDateTime(raw) == null) {
                    throw DwsBridgeException.invalid("$field must be an ISO-8601 date.")
                }
            }
            val result = c.ui.datePicker(
                mode = mode,
                initial = context.optString("value"),
                min = context.optString("min"),
                max = context.optString("max"),
                title = context.optString("title"),
            )
                ?: throw DwsBridgeException.cancelled()
            // Trim the ISO text to the part the mode asks for.
            val iso = result.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            // `ISO_LOCAL_DATE_TIME` starts with `yyyy-MM-ddTHH:mm`. Characters 0–9 give the date,
            // and characters 11–15 give `HH:mm` without seconds. The `datetime` mode keeps the
            // full text.
            val value = when (mode) {
                "date" -> iso.substring(0, 10)
                "time" -> iso.substring(11, 16)
                else -> iso
            }
            mapOf("value" to value)
        }

        host.register("ui.prompt") { context ->
            val keyboard = context.optString("keyboard") ?: "text"
            // `keyboard` defaults to `text` and must be one of the four names in `KEYBOARDS`.
            if (keyboard !in KEYBOARDS) {
                throw DwsBridgeException.invalid("keyboard must be text, number, email or phone.")
            }
            val value = c.ui.prompt(
                title = context.string("title"),
                message = context.optString("message"),
                placeholder = context.optString("placeholder"),
                initial = context.optString("value"),
                keyboard = keyboard,
                confirmText = context.optString("confirmText"),
                cancelText = context.optString("cancelText"),
            )
                ?: throw DwsBridgeException.cancelled()
            mapOf("value" to value)
        }

        // The loading overlay belongs to the page's chrome.
        host.register("ui.showLoading") { context ->
            c.chrome.setLoading(context.optString("title") ?: "")
            null
        }

        host.register("ui.hideLoading") {
            c.chrome.setLoading(null)
            null
        }
    }

    companion object {
        /**
         * These sets are the only values the `mode` and `keyboard` checks accept.
         */
        private val DATE_MODES = setOf("date", "time", "datetime")
        private val KEYBOARDS = setOf("text", "number", "email", "phone")
    }
}
