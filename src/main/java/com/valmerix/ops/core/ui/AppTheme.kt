package com.valmerix.ops.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obrerio.android.domain.host.DesignTokens

/**
 * The one theme root. Everything Material3 needs from the design tokens (colors and the
 * medium/large corner radii) is mapped HERE, so feature code never holds literal colors
 * or shapes. Typography stays the Material3 default.
 */
@Composable
fun AppTheme(tokens: DesignTokens, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // A missing token or an unparsable hex string falls back to Color.Unspecified instead of
    // failing the whole theme.
    fun c(key: String): Color = tokens.color(key, dark)?.let(::parse) ?: Color.Unspecified

    // Both branches map the same keys. `dark` picks which token variant is read and which
    // Material3 baseline fills the slots not set here.
    val scheme =
        if (dark) {
            darkColorScheme(
                primary = c("primary"),
                onPrimary = c("onPrimary"),
                background = c("background"),
                onBackground = c("text"),
                surface = c("surface"),
                onSurface = c("text"),
                onSurfaceVariant = c("textMuted"),
                outline = c("border"),
                error = c("danger"),
            )
        } else {
            lightColorScheme(
                primary = c("primary"),
                onPrimary = c("onPrimary"),
                background = c("background"),
                onBackground = c("text"),
                surface = c("surface"),
                onSurface = c("text"),
                onSurfaceVariant = c("textMuted"),
                outline = c("border"),
                error = c("danger"),
            )
        }

    // Only medium and large come from tokens, falling back to 10 dp and 16 dp when "md" or "lg" is
    // absent; other sizes keep Material3 defaults.
    val shapes =
        Shapes(
            medium = RoundedCornerShape((tokens.radius["md"] ?: 10).toFloat().dp),
            large = RoundedCornerShape((tokens.radius["lg"] ?: 16).toFloat().dp),
        )

    MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
}

/** Hex color string → Color, or null when it cannot be parsed. */
private fun parse(hex: String): Color? = kotlin.runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
