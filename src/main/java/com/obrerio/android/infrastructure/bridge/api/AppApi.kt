package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** App / runtime bridges: `page.info`, `app.children`, `app.emit`, `app.updateStatus`, `app.applyUpdate`, `app.getGlobalData`, `app.setGlobalData`. */
class AppApi(private val c: PageContext) : ApiGroup {
    override fun install(host: DwsBridgeHost) {
        host.register("page.info") { pageInfo(c, c.entry) }

        host.register("app.children") {
            c.services.children(c.app.appId).map { child ->
                mapOf(
                    "appId" to child.id,
                    "name" to child.name,
                    "description" to child.description,
                    "iconUrl" to child.iconUrl,
                    "version" to child.version,
                    "category" to child.visibility.category,
                )
            }
        }

        host.register("app.emit") { ctx ->
            c.runtime.emit(ctx.string("topic"), ctx.params["data"])
            null
        }

        // `app.updateStatus` only reports whether a new version is ready;
        // `app.applyUpdate` restarts the mini-app to switch to it.
        host.register("app.updateStatus") {
            // Read once so that ready, version and buildNumber all describe the same snapshot.
            val ready = c.runtime.updateReady
            mapOf(
                "ready" to (ready != null),
                "version" to ready?.version,
                "buildNumber" to ready?.buildNumber,
            )
        }

        host.register("app.applyUpdate") {
            // With no version ready, this fails with an invalid error and does not restart.
            if (c.runtime.updateReady == null) throw DwsBridgeException.invalid("No new version is ready.")
            // The app id and options are captured now and used later by the deferred restart.
            val appId = c.app.appId
            // Keeps the current options, but turns off a forced update.
            val options = c.runtime.options.copy(isForceUpdate = false)
            // The stop and start run through c.later instead of inline, and the handler returns
            // null at once.
            c.later {
                c.services.stopMiniApp(appId)
                c.services.startMiniApp(appId, options)
            }
            null
        }

        // App-scoped global data of this runtime.
        host.register("app.getGlobalData") { ctx ->
            c.runtime.getGlobalData(ctx.string("key"))
        }

        host.register("app.setGlobalData") { ctx ->
            c.runtime.setGlobalData(ctx.string("key"), ctx.params["value"])
            null
        }
    }
}
