package com.obrerio.android

/**
 * Fetches the theme map from android per call; no design tokens give an empty map.
 */
internal class DwsAndroidPagesThemeWire(
    private val android: DwsAndroid,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> = android.themeWire() ?: emptyMap()
}
