/*
 * Models the mini-app's page configuration, parsed and validated from a JSON map by fromJson or
 * built directly by forRemote and singlePage. withManifestDefaults returns a copy whose window
 * comes from a manifest-derived theme merged with the configured window, and whose routes get the
 * manifest's routing patterns appended. Route lookups check the exact pages list first and only
 * then the dynamic patterns, in list order.
 */
package com.obrerio.android.domain.distribution

import com.obrerio.android.domain.shared.DomainException
import com.obrerio.android.domain.spec.RoutePattern

/**
 * Minimal `app.json` model — the page list, entry page, optional window, tab bar, and dynamic
 * `routes`. Routes are PATH patterns: a route is addressable when it's in `pages` (exact) OR matches a `routes` pattern.
 * Unknown fields are ignored.
 */
class AppConfig(
    /** Declared page routes (no leading slash). */
    val pages: List<String>,
    val entryPagePath: String,
    val window: WindowConfig = WindowConfig(),
    val pageWindows: Map<String, WindowConfig> = emptyMap(),
    val tabBar: TabBarConfig? = null,
    val routes: List<RoutePattern> = emptyList(),
    val preloadTabs: Boolean = false,
) {
    /**
     * Own routes stay ahead of the manifest patterns, so in paramsFor an own pattern's captures
     * win when both match.
     */
    fun withManifestDefaults(manifest: LaunchManifest): AppConfig {
        val theme = WindowConfig(title = manifest.name, background = manifest.theme.navBarColor, textStyle = manifest.theme.textStyle)
        return AppConfig(
            pages, entryPagePath, theme.merge(window), pageWindows, tabBar,
            routes = routes + manifest.routing.patterns,
            preloadTabs = preloadTabs,
        )
    }

    /** Whether a normalized route is addressable (exact page, or matches a dynamic pattern). */
    fun hasPage(route: String): Boolean = route in pages || routes.any { it.match(route) != null }

    /** Captured path segments for a route: `{}` for exact pages/no match, else the dynamic pattern's captures (e.g. product/123 → id). */
    fun paramsFor(route: String): Map<String, String> {
        // Exact pages take precedence, so a page that also matches a pattern yields no captures.
        if (route in pages) return emptyMap()
        return routes.firstNotNullOfOrNull { it.match(route) } ?: emptyMap()
    }

    /**
     * Without a tab bar the fallback is -1, so the result is false; any non-negative index counts
     * as a tab.
     */
    fun isTab(route: String): Boolean = (tabBar?.indexOf(route) ?: -1) >= 0

    /** Global window config with per-page overrides. */
    fun windowFor(route: String): WindowConfig = window.merge(pageWindows[route])

    companion object {
        const val REMOTE_ENTRY = "index"

        // Lets "/home" and "home" compare equal in pages, entry, tab and pageWindows keys.
        private fun stripSlash(s: String) = s.trimStart('/')

        fun forRemote(manifest: LaunchManifest): AppConfig {
            val theme = WindowConfig(title = manifest.name, background = manifest.theme.navBarColor, textStyle = manifest.theme.textStyle)
            // Only the "index" page is declared; other routes are reachable only through the
            // manifest patterns.
            return AppConfig(listOf(REMOTE_ENTRY), REMOTE_ENTRY, theme, routes = manifest.routing.patterns, preloadTabs = false)
        }

        fun singlePage(route: String = REMOTE_ENTRY, title: String? = null) =
            AppConfig(listOf(route), route, WindowConfig(title))

        fun fromJson(json: Map<String, Any?>): AppConfig {
            val pages = (json["pages"] as? List<*>).orEmpty().map { stripSlash(it.toString()) }
            if (pages.isEmpty()) throw DomainException("INVALID_APP_CONFIG", "app.json must list at least one page.")
            // Checked after slash stripping, so "/a" and "a" count as the same page.
            if (pages.toSet().size != pages.size) throw DomainException("INVALID_APP_CONFIG", "app.json lists a page twice.")
            // A missing or non-string entry falls back to the first page.
            val entry = (json["entryPagePath"] as? String)?.let(::stripSlash) ?: pages.first()
            if (entry !in pages) throw DomainException("INVALID_APP_CONFIG", "entryPagePath \"$entry\" is not in pages.")

            val tabBar = (json["tabBar"] as? Map<String, Any?>)?.let { tab ->
                val items = (tab["list"] as? List<*>).orEmpty().map { item ->
                    val m = (item as? Map<String, Any?>).orEmpty()
                    val path = stripSlash(m["pagePath"].toString())
                    if (path !in pages) throw DomainException("INVALID_APP_CONFIG", "tabBar page \"$path\" is not in pages.")
                    TabItem(path, m["text"] as? String ?: "", m["iconPath"] as? String, m["selectedIconPath"] as? String)
                }
                // Item paths are validated first, so a bad tab page is reported before a wrong
                // item count.
                if (items.size !in 2..5) throw DomainException("INVALID_APP_CONFIG", "tabBar.list must have 2 to 5 items.")
                // The custom flag is set only when the value is exactly true; a "true" string does
                // not count.
                TabBarConfig(items, tab["color"] as? String, tab["selectedColor"] as? String, tab["backgroundColor"] as? String, tab["custom"] == true)
            }

            val pageWindows = buildMap {
                for ((r, c) in (json["pageWindows"] as? Map<String, Any?>).orEmpty()) {
                    // A non-map override value becomes a WindowConfig built from an empty map.
                    put(stripSlash(r), WindowConfig.fromJson(c as? Map<String, Any?> ?: emptyMap()))
                }
            }
            // Routes are not read from JSON here, so dynamic patterns are added later, for example
            // by withManifestDefaults.
            return AppConfig(
                pages, entry, WindowConfig.fromJson(json["window"] as? Map<String, Any?> ?: emptyMap()),
                pageWindows, tabBar, preloadTabs = json["preloadTabs"] == true,
            )
        }
    }
}
