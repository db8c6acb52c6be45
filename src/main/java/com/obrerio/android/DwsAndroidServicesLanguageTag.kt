/*
 * Hands back android's language tag, queried on every call.
 */
package com.obrerio.android

internal class DwsAndroidServicesLanguageTag(
    private val android: DwsAndroid,
) : () -> String {
    override fun invoke(): String = android.languageTag()
}
