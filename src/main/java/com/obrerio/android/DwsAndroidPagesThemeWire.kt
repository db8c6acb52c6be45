package com.obrerio.android

/**
 * Fetches the theme map from android per call; values may be null.
 */
internal class DwsAndroidPagesThemeWire(
    private val android: DwsAndroid,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> = android.themeWire()
}
