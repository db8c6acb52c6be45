package com.obrerio.android

/**
 * Only answers whether the link is a launch link; starts nothing.
 */
internal class DwsAndroidDeepLinkCheck(
    private val android: DwsAndroid,
) : (String) -> Boolean {
    override fun invoke(link: String): Boolean = android.isLaunchLink(link)
}
