package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.application.host.HostServices
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.infrastructure.storage.DwsPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything a host-API group needs, bound to one page's runtime: the active
 * app/account, its manifest, the page's host services, and a coroutine scope
 * for work launched without being awaited.
 */
class PageContext(
  val runtime: MiniAppRuntime,
  val entry: PageEntry,
  val chrome: PageChromeControl,
  val services: HostServices,
  val paths: DwsPaths,
  val ui: PageUiPort,
  val device: DevicePort,
  val scope: CoroutineScope,
) {
  /**
   * These are getters, not stored values. Each read goes through runtime, so they follow whatever
   * the runtime holds at call time.
   */
  val app: AppInfo get() = runtime.app
  val accountKey: String get() = runtime.accountKey
  val manifest: LaunchManifest get() = runtime.bundle.manifest

  /** Require the named permission for the current app and account, mapped to bridge errors. */
  suspend fun requirePermission(name: String) {
    withBridgeErrors { services.permissions.require(app, manifest.permissions, accountKey, name) }
  }

  /** Launch a suspend block in the page scope without awaiting it. */
  fun later(block: suspend () -> Unit) {
    // The block runs in the page scope, so cancelling that scope cancels it. The caller gets no
    // result or exception back.
    scope.launch { block() }
  }
}
