/*
 * When invoked, may prune stored builds, then records the app in recents, then reports STARTED to
 * the platform, in that order.
 */
package com.obrerio.android

import com.obrerio.android.application.host.MiniProgramState
import com.obrerio.android.application.runtime.MiniAppRuntime

internal class DwsAndroidStartedNotifier(
    private val runtime: MiniAppRuntime,
    private val android: DwsAndroid,
) {
    suspend operator fun invoke() {
        val manifest = runtime.bundle.manifest
        // Build removal is skipped when the bundle's root path is empty.
        if (runtime.bundle.rootPath.isNotEmpty()) {
            android.bundles.removeBuilds(manifest.buildNumber, manifest.appId, manifest.verType)
        }
        // The start options' icon URL replaces the app info's own before the recents entry is
        // touched.
        val info = runtime.app.copy(iconUrl = runtime.options.iconUrl)
        android.recent.touch(info)
        android.platform.onMiniProgramStateChange(runtime.app.appId, MiniProgramState.STARTED)
    }
}
