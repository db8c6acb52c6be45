package com.valmerix.ops.features.office.application

import android.content.Context
import com.valmerix.ops.core.device.HomeShortcut
import com.obrerio.android.DwsAndroid

/**
 * `dowaoffice.addShortcut({appId?, name?, icon?})` — pins a mini-app to the home screen through
 * [HomeShortcut]; `appId` defaults to the calling mini-app. Returns `{added}`.
 */
class OfficeShortcutApis(private val context: Context) {

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.addShortcut") { call ->
            firstParty(call) {
                val appId = (call.params["appId"] as? String)?.trim()?.ifEmpty { null } ?: call.appId
                mapOf(
                    "added" to HomeShortcut.add(
                        context,
                        appId,
                        call.params["name"] as? String,
                        call.params["icon"] as? String,
                    ),
                )
            }
        }
    }
}
