/*
 * Yields android's language tag, fetched fresh on each call.
 */
package com.obrerio.android

internal class DwsAndroidMoreMenuLanguageTag(
    private val android: DwsAndroid,
) : () -> String {
    override fun invoke(): String = android.languageTag()
}
