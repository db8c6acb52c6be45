package com.obrerio.android.domain.catalog

import com.obrerio.android.domain.spec.EntryConfig
import com.obrerio.android.domain.spec.MiniAppPolicy
import com.obrerio.android.domain.spec.MiniAppTheme
import com.obrerio.android.domain.spec.MiniAppVisibility

/**
 * A mini-app catalog entry.
 */
data class MiniAppListing(
  val id: String,
  val name: String,
  val description: String? = null,
  val type: String = "web",
  val version: String = "",
  val minHostVersion: String? = null,
  /** Icon URL. */
  val iconUrl: String? = null,
  val entry: EntryConfig = EntryConfig(),
  val visibility: MiniAppVisibility = MiniAppVisibility(),
  val permissions: List<String> = emptyList(),
  val policy: MiniAppPolicy = MiniAppPolicy(),
  val theme: MiniAppTheme = MiniAppTheme(),
)
