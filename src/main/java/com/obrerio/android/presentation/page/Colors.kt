package com.obrerio.android.presentation.page

import android.graphics.Color

/**
 * Parse a color string, or null when absent/invalid.
 */
internal fun parseColor(hex: String?): Int? =
  hex?.let { runCatching { Color.parseColor(it) }.getOrNull() }
