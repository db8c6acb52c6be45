/*
 * Starts a mini app by its app id via android's startMiniAppWithId; the options go in and the
 * start result comes back without change.
 */
package com.obrerio.android

import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions

internal class DwsAndroidServicesStart(
    private val android: DwsAndroid,
) : suspend (String, MiniStartOptions) -> MiniAppStartResult {
    override suspend fun invoke(appId: String, options: MiniStartOptions): MiniAppStartResult =
        android.startMiniAppWithId(appId, options)
}
