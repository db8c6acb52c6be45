/*
 * Starts a mini app by id through android's startMiniAppWithId, passing the options through
 * unchanged and returning its start result.
 */
package com.obrerio.android

import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions

internal class DwsAndroidPushStart(
    private val android: DwsAndroid,
) : suspend (String, MiniStartOptions) -> MiniAppStartResult {
    override suspend fun invoke(id: String, options: MiniStartOptions): MiniAppStartResult =
        android.startMiniAppWithId(id, options)
}
