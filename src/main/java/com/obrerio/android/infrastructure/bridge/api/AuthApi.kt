/*
 * Registers named handlers on a DwsBridgeHost that pass page requests to the identity service and
 * turn its results into bridge replies. Each handler runs inside withBridgeErrors and reads c.app
 * at call time. It replies with a map, the service result, or null. The identity service is
 * fetched once, when install runs.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/**
 * `auth.*` + `message.subscribe` bridge handlers.
 */
class AuthApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) {
        val identity = c.services.identity
        host.register("auth.read") {
            withBridgeErrors {
                val app = c.app
                val code = identity.login(app, c.services.account(), c.accountKey)
                mapOf("code" to code)
            }
        }
        host.register("auth.logout") {
            withBridgeErrors {
                val app = c.app
                identity.logout(app, c.accountKey)
                // Any result of logout is dropped, and the page gets a null reply.
                null
            }
        }
        host.register("auth.check") {
            withBridgeErrors {
                val app = c.app
                identity.checkSession(app, c.accountKey)
                null
            }
        }
        host.register("auth.profile") { ctx ->
            withBridgeErrors {
                val app = c.app
                // A missing desc becomes the empty string rather than null.
                val desc = ctx.optString("desc") ?: ""
                identity.userProfile(app, c.services.account(), desc)
            }
        }
        host.register("auth.phone") { withBridgeErrors { contact(ContactKind.PHONE) } }
        host.register("auth.email") { withBridgeErrors { contact(ContactKind.EMAIL) } }

        host.register("message.subscribe") { ctx ->
            withBridgeErrors {
                val app = c.app
                // Each template id is turned into its string form, so numbers are passed on as
                // text.
                val tmplIds = ctx.list("tmplIds").map { it.toString() }
                identity.subscribe(app, c.services.account(), tmplIds)
            }
        }
    }

    private suspend fun contact(kind: ContactKind): Map<String, Any> {
        val identity = c.services.identity
        val app = c.app
        // The service returns a pair, which is split into the code and its masked form for the
        // reply.
        val (code, masked) = identity.contact(app, c.services.account(), kind)
        return mapOf("code" to code, "masked" to masked)
    }
}
