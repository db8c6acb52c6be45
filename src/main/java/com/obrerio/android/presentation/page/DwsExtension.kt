package com.obrerio.android.presentation.page

/**
 * A DWS platform extension, installed onto a page through a
 * [DwsExtensionContext].
 */
interface DwsExtension {
  /** The extension's name. */
  val name: String

  /**
   * Install onto the page. Call context.onDispose() for any listener /
   * subscription / resource created here.
   */
  fun install(context: DwsExtensionContext)
}
