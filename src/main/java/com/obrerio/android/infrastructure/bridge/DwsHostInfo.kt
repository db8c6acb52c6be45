/*
 * Holds the host platform and version for the bridge wire format.
 */
package com.obrerio.android.infrastructure.bridge

/** 宿主信息的 wire 形态；theme 可选。 */
data class DwsHostInfo(
    val platform: String,
    val version: String,
    val theme: Map<String, Any?>? = null,
) {
    /**
     * theme is left out of the map when it is null.
     */
    fun toWire(): Map<String, Any?> = buildMap {
        put("platform", platform)
        put("version", version)
        if (theme != null) put("theme", theme)
    }
}
