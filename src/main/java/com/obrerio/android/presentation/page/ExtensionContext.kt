/*
 * Gives extensions a page-scoped context whose properties are read from the runtime and the page
 * view on each access. Every path helper is scoped to the runtime's account key and app id through
 * DwsPaths. Permission checks pass the bundle manifest's declared permissions to the host
 * services. Cleanup actions are only appended to the caller-owned list; this class never runs
 * them.
 */
package com.obrerio.android.presentation.page

import android.app.Activity
import com.obrerio.android.application.host.HostServices
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import com.obrerio.android.infrastructure.bridge.api.withBridgeErrors
import com.obrerio.android.infrastructure.storage.DwsPaths
import java.io.File
import java.io.IOException

/**
 * The page-scoped [DwsExtensionContext], built from the MiniApp runtime, the
 * page view and the host services. [onDispose] collects cleanup callbacks into
 * [disposers].
 */
internal class ExtensionContext(
  override val host: DwsBridgeHost,
  private val runtime: MiniAppRuntime,
  private val view: WebViewPage,
  override val ui: PageUiPort,
  private val paths: DwsPaths,
  private val services: HostServices,
  private val disposers: MutableList<suspend () -> Unit>,
) : DwsExtensionContext {
  /**
   * These getters have no backing field, so each read reflects the runtime's or view's current
   * value.
   */
  override val app: AppInfo get() = runtime.app

  override val page: PageEntry get() = view.entry

  override val activity: Activity? get() = view.host

  override suspend fun requirePermission(resource: String) {
    // Failures from the permission check are mapped to bridge errors here.
    withBridgeErrors {
      services.permissions.require(runtime.app, runtime.bundle.manifest.permissions, runtime.accountKey, resource)
    }
  }

  /**
   * A null result from DwsPaths becomes an IOException.
   */
  @Throws(IOException::class)
  override fun toDwsPath(file: File): String =
    paths.toDwsPath(runtime.accountKey, runtime.app.appId, file)
      ?: throw IOException("The file is outside the app's sandbox.")

  override fun toAbsolute(dwsPath: String): File? =
    paths.toAbsolute(runtime.accountKey, runtime.app.appId, dwsPath)

  override fun newTempFile(extension: String): File =
    paths.newTempFile(runtime.accountKey, runtime.app.appId, extension)

  override fun onDispose(action: suspend () -> Unit) {
    // The same action added twice is stored twice.
    disposers.add(action)
  }
}
