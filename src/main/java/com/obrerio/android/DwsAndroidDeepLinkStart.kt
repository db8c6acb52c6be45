package com.obrerio.android

import com.obrerio.android.domain.runtime.MiniAppStartResult

/**
 * Starts a mini app from the link and returns the start result.
 */
internal class DwsAndroidDeepLinkStart(
    private val android: DwsAndroid,
) : suspend (String) -> MiniAppStartResult {
    override suspend fun invoke(link: String): MiniAppStartResult = android.startMiniAppWithLink(link)
}
