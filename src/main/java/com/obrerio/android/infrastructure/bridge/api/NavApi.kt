/*
 * Connects bridge calls to the page's runtime, host services and chrome: stack changes go to
 * `c.runtime`, app starts and stops go to `c.services`, and title changes go to `c.chrome`.
 * `pageInfo` builds the per-page map, and its `shown` flag checks whether an entry is still on the
 * stack. Calls that create a page return its `pageId`, most others return null, and bad input or
 * refusals throw `DwsBridgeException` with an error code.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.catalog.AppVerType
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.domain.runtime.MiniStartOptions
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** Maps a [PageEntry] to the bridge's page info map. */
internal fun pageInfo(c: PageContext, e: PageEntry): Map<String, Any?> = mapOf(
    "pageId" to e.pageId,
    "route" to e.route,
    "query" to e.url.query,
    "params" to c.runtime.bundle.config.paramsFor(e.route),
    "isTab" to e.isTab,
    "shown" to (e in c.runtime.stack.pages),
)

/**
 * `nav.*` bridge calls: page navigation, app-to-app launching, external
 * links and the navigation bar title.
 */
class NavApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) {
        host.register("nav.open") { x ->
            withBridgeErrors {
                val entry = c.runtime.navigateTo(x.string("url"))
                mapOf("pageId" to entry.pageId)
            }
        }
        host.register("nav.back") { x ->
            withBridgeErrors {
                // With no delta given, this goes back one page.
                c.runtime.navigateBack(x.optInt("delta") ?: 1)
                null
            }
        }
        host.register("nav.replace") { x ->
            withBridgeErrors {
                val entry = c.runtime.redirectTo(x.string("url"))
                mapOf("pageId" to entry.pageId)
            }
        }
        host.register("nav.switchTab") { x ->
            withBridgeErrors {
                c.runtime.switchTab(x.string("url"))
                null
            }
        }
        host.register("nav.relaunch") { x ->
            withBridgeErrors {
                val entry = c.runtime.reLaunch(x.string("url"))
                mapOf("pageId" to entry.pageId)
            }
        }

        // Entries come straight from the stack, so `shown` is true for every item listed here.
        host.register("nav.pages") {
            c.runtime.stack.pages.map { pageInfo(c, it) }
        }

        host.register("nav.close") {
            // Stop this mini-app once the call has returned.
            c.later {
                c.services.stopMiniApp.invoke(c.app.appId)
            }
            null
        }

        host.register("nav.launchInfo") {
            // When the opener passed its id, as `nav.openApp` does, that id is reported as
            // `referrer`; otherwise `referrer` is null. A missing entry path falls back to the
            // bundle's entry page, and missing params fall back to an empty string.
            val options = c.runtime.options
            mapOf(
                "appId" to c.app.appId,
                "version" to c.app.version,
                "verType" to AppVerType.name(c.app.appVerType),
                "entryPath" to (options.entryPath ?: c.runtime.bundle.config.entryPagePath),
                "params" to (options.params ?: ""),
                "referrer" to options.opener?.let { mapOf("appId" to it) },
                "extraData" to options.extraData,
            )
        }

        host.register("nav.openApp") { x ->
            val options = MiniStartOptions(
                entryPath = x.optString("path"),
                params = x.optString("params"),
                opener = c.app.appId,
                extraData = x.params["extraData"],
            )
            // The started app receives this app's id as its opener, which its own `nav.backToApp`
            // uses to find this app and raise `appReturn` on it.
            val result = c.services.startMiniApp(x.string("appId"), options)
            if (!result.isOk) {
                // A failed start is reported as ERR_INTERNAL, with the start code and message
                // carried in the error's extra data.
                throw DwsBridgeException(
                    "ERR_INTERNAL",
                    "Could not open: code ${result.code}",
                    mapOf("startCode" to result.code, "message" to result.message),
                )
            }
            null
        }

        host.register("nav.backToApp") { x ->
            // Raise `appReturn` on the opener when one is running, then stop this mini-app.
            val opener = c.runtime.options.opener?.let { c.services.runningApp(it) }
            // If there is no opener, or it is no longer running, no event is sent, but this app
            // still stops below.
            opener?.broadcastAll("appReturn", mapOf("appId" to c.app.appId, "data" to x.params["data"]))
            // Stop this mini-app once the call has returned.
            c.later { c.services.stopMiniApp.invoke(c.app.appId) }
            null
        }

        host.register("nav.openExternal") { x ->
            if (!c.manifest.policy.allowExternalNavigation) {
                // The manifest policy is checked first, so a disallowed app never reaches the
                // platform call.
                throw DwsBridgeException(
                    "ERR_PERMISSION_DENIED",
                    "policy.allowExternalNavigation is off for this mini-app.",
                )
            }
            // A false result from the platform is reported as ERR_UNIMPLEMENTED, which keeps it
            // separate from the policy refusal above.
            if (!c.services.platform().openExternal(x.string("url"))) {
                throw DwsBridgeException("ERR_UNIMPLEMENTED", "The host does not open external links.")
            }
            null
        }

        host.register("nav.setTitle") { x ->
            val background = x.optString("background")
            // Both colours are optional, and null passes through unchecked. For example, "#1a2B3c"
            // is accepted, while "#fff" and "1a2b3c" are rejected.
            if (background != null && !HEX_COLOR.matches(background)) {
                throw DwsBridgeException.invalid("background must be #RRGGBB.")
            }
            val foreground = x.optString("foreground")
            // Only these two words reach `setNavBar`, where they are passed as `textStyle`.
            if (foreground != null && foreground != "white" && foreground != "black") {
                throw DwsBridgeException.invalid("foreground must be white or black.")
            }
            c.chrome.setNavBar(
                title = x.optString("title"),
                background = background,
                textStyle = foreground,
            )
            null
        }
    }

    private companion object {
        /**
         * The anchors make the whole string match, so "#1a2b3cff" is rejected.
         */
        val HEX_COLOR = Regex("^#[0-9a-fA-F]{6}$")
    }
}
