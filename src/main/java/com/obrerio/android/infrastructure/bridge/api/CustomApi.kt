package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/**
 * Host-registered custom APIs (`custom.<name>`): the call is handed to the
 * host function registered in `customApis` under that name, and its result
 * is the reply.
 */
class CustomApi(private val c: PageContext) : ApiGroup {
    override fun install(host: DwsBridgeHost) {
        host.registerPrefix("custom.") { ctx ->
            val name = ctx.api.removePrefix("custom.")
            // An unknown name fails with ERR_UNIMPLEMENTED and does not reply null.
            val function = c.services.customApis[name]
                ?: throw DwsBridgeException(
                    "ERR_UNIMPLEMENTED",
                    "The host registered no API named \"$name\".",
                )
            // The function's result is the reply.
            function(
                MiniApiCall(
                    appId = c.app.appId,
                    apiName = name,
                    pageId = c.entry.pageId,
                    params = ctx.params,
                ),
            )
        }
    }
}
