package com.valmerix.ops.features.notifications.application

import com.obrerio.android.domain.push.PushAction
import org.json.JSONObject

/**
 * Mapea el payload del push del esquema legacy (`type` + `extra` en JSON +
 * `dowaoffice_store`) al [PushAction] equivalente cuando
 * [PushAction.fromData] no lo reconoce.
 */
object LegacyPush {

    /**
     * Flag `dowaoffice_store`: con "1" se agrega `autoStore=1` a los params
     * del path de la mini app.
     */
    const val STORE_ACTION = "dowaoffice_store"

    /** Primer id = identificador primario (sin él no se arma la ruta); el resto, opcional. */
    private class Target(val appId: String, val page: String, val ids: List<String>)

    /** Destinos por `type` legacy. */
    private val TARGETS: Map<String, Target> = mapOf(
        "mail" to Target("dws.office.home", "/pages/mail-detail/mail-detail", listOf("eID")),
        "incomming" to Target("dws.office.incoming", "/pages/detail/detail", listOf("arcID", "srID")),
        "outgoing" to Target("dws.office.outgoing", "/pages/detail/detail", listOf("arcID", "srID")),
        "decisions" to Target("dws.office.decisions", "/pages/detail/detail", listOf("arcID", "srID")),
        "transferred" to Target("dws.office.secretariat", "/pages/detail/detail", listOf("trfID")),
        "archive" to Target("dws.office.progress", "/pages/detail/detail", listOf("arcID")),
    )

    /**
     * Acción canónica de [data]: la de [PushAction.fromData] gana; si no hay,
     * se intenta el mapeo del esquema legacy (`type` + `extra`).
     */
    fun actionOf(data: Map<String, String?>): PushAction? =
        PushAction.fromData(data) ?: fromLegacy(data)

    /** Id (`trfID`) de un push `transferred`; null si no aplica. */
    fun transferId(data: Map<String, String?>): String? {
        /**
         * Only `transferred` pushes carry a transfer id; any other type, including a missing one,
         * yields null.
         */
        if (data["type"]?.lowercase() != "transferred") return null
        val extra = runCatching { JSONObject(data["extra"].orEmpty()) }.getOrNull()
            ?: return null
        return extra.opt("trfID")?.toString()?.takeIf { it.isNotBlank() && it != "null" }
    }

    private fun fromLegacy(data: Map<String, String?>): PushAction? {
        // Types are matched case-insensitively, and an unknown type returns null, so actionOf also
        // returns null.
        val target = data["type"]?.lowercase()?.let(TARGETS::get) ?: return null
        // Missing or malformed `extra` parses to null, which leaves no ids, so the mini app opens
        // without a path.
        val extra = runCatching { JSONObject(data["extra"].orEmpty()) }.getOrNull()
        // Sin el identificador primario se abre la mini app sin ruta.
        val path = if (legacyId(extra, target.ids.first()) != null) {
            val params = buildList {
                target.ids.forEach { name -> legacyId(extra, name)?.let { add("$name=$it") } }
                if (data[STORE_ACTION] == "1") add("autoStore=1")
            }
            // Absent secondary ids are skipped. For example, `incomming` with extra {"arcID":7}
            // and store "1" gives "/pages/detail/detail?arcID=7&autoStore=1".
            target.page + "?" + params.joinToString("&")
        } else {
            null
        }
        return PushAction.OpenMiniApp(null, target.appId, path, null)
    }

    /**
     * A JSON null prints as "null", so it is rejected like a blank value.
     */
    private fun legacyId(extra: JSONObject?, key: String): String? =
        extra?.opt(key)?.toString()?.takeIf { it.isNotBlank() && it != "null" }
}
