package com.obrerio.android.domain.catalog

/**
 * Target app identified by appId, with its version channel and optional display data.
 */
data class AppInfo(
  val appId: String,
  val appVerType: Int = AppVerType.ONLINE,
  val version: String = "",
  /** Display name. */
  val name: String? = null,
  /** Icon URL. */
  val iconUrl: String? = null,
)
