/*
 * Defines integer codes for app version channels and maps each code to a lowercase name.
 */
package com.obrerio.android.domain.catalog

/** App version channel. */
object AppVerType {
  const val ONLINE = 0
  const val DEVELOP = 1
  const val PREVIEW = 2
  const val EXPERIENCE = 3

  /**
   * Unrecognised codes fall back to "online", the same name ONLINE gets.
   */
  fun name(v: Int): String =
    when (v) {
      DEVELOP -> "develop"
      PREVIEW -> "preview"
      EXPERIENCE -> "experience"
      else -> "online"
    }
}
