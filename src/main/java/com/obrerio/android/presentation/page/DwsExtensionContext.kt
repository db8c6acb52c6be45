package com.obrerio.android.presentation.page

import android.app.Activity
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import java.io.File
import java.io.IOException

/**
 * The page-scoped context a [DwsExtension] is installed against. [host] is the
 * bridge host, and [onDispose] registers page-scoped cleanup.
 */
interface DwsExtensionContext {
  /** The bridge host of the page. */
  val host: DwsBridgeHost

  /** The running app. */
  val app: AppInfo

  /** The page entry. */
  val page: PageEntry

  /** The page's UI presenter. */
  val ui: PageUiPort

  /** The Activity hosting the page; null when there is none. */
  val activity: Activity?

  suspend fun requirePermission(resource: String)

  /**
   * Kotlin doesn't check exceptions, so Kotlin callers must handle this IOException without being
   * forced to.
   */
  @Throws(IOException::class)
  fun toDwsPath(file: File): String

  /** The file behind [dwsPath], or null when it is no path inside the app's sandbox. */
  fun toAbsolute(dwsPath: String): File?

  fun newTempFile(extension: String): File

  /** Registers a cleanup callback for the page. */
  fun onDispose(action: suspend () -> Unit)
}
