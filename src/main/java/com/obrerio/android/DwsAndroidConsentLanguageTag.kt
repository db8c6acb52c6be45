/*
 * Returns android's current language tag, read anew on every invocation.
 */
package com.obrerio.android

internal class DwsAndroidConsentLanguageTag(
    private val android: DwsAndroid,
) : () -> String {
    override fun invoke(): String = android.languageTag()
}
