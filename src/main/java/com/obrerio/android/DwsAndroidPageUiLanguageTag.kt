/*
 * Reads the language tag from android each time it is invoked.
 */
package com.obrerio.android

internal class DwsAndroidPageUiLanguageTag(
    private val android: DwsAndroid,
) : () -> String {
    override fun invoke(): String = android.languageTag()
}
