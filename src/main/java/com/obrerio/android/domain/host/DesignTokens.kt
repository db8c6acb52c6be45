package com.obrerio.android.domain.host

/**
 * Design tokens for a mini-app: light and dark color palettes plus radius,
 * spacing and font metrics, projected to `--dws-*` CSS custom properties.
 */
data class DesignTokens(
    val light: Map<String, String>,
    val dark: Map<String, String>,
    val radius: Map<String, Number> = mapOf("sm" to 6, "md" to 10, "lg" to 16),
    val spacing: Map<String, Number> = mapOf("xs" to 4, "sm" to 8, "md" to 12, "lg" to 16, "xl" to 24),
    val fontFamily: String = "-apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, sans-serif",
    val fontSize: Map<String, Number> = mapOf("sm" to 13, "md" to 15, "lg" to 17, "xl" to 20)
) {
    fun colors(dark: Boolean) = if (dark) this.dark else light
    /**
     * Null when the chosen palette has no such role.
     */
    fun color(role: String, dark: Boolean): String? = colors(dark)[role]

    /**
     * Flatten to CSS custom-property values for the given color scheme.
     */
    fun toCssVariables(dark: Boolean): Map<String, String> = buildMap {
        colors(dark).forEach { (role, value) -> put("--dws-color-${kebab(role)}", value) }
        // Radius 6 gives "6px" and 6.5 gives "6.5px".
        radius.forEach { (k, v) -> put("--dws-radius-$k", "${px(v)}px") }
        spacing.forEach { (k, v) -> put("--dws-space-$k", "${px(v)}px") }
        fontSize.forEach { (k, v) -> put("--dws-font-size-$k", "${px(v)}px") }
        put("--dws-font-family", fontFamily)
    }

    /**
     * Wire shape: mode + pre-flattened CSS variables.
     */
    fun toWire(dark: Boolean): Map<String, Any> = mapOf(
        "mode" to if (dark) "dark" else "light",
        "vars" to toCssVariables(dark),
    )

    companion object {
        // "textMuted" becomes "text-muted"; a leading capital also gets a dash, so "Primary"
        // becomes "-primary".
        private fun kebab(s: String) = s.replace(Regex("[A-Z]")) { "-" + it.value.lowercase() }
        // Whole numbers are written without a fractional part.
        private fun px(v: Number): String = v.toDouble().let { if (it == Math.rint(it)) it.toLong().toString() else "$it" }
        /**
         * Default palette and metrics; [fromJson] falls back to these.
         */
        val DEFAULTS = DesignTokens(
            light = mapOf(
                "primary" to "#2563EB", "onPrimary" to "#FFFFFF", "background" to "#F5F6F8",
                "surface" to "#FFFFFF", "text" to "#1C1F24", "textMuted" to "#6B7280",
                "border" to "#E5E7EB", "danger" to "#DC2626", "success" to "#16A34A",
                "warning" to "#D97706", "info" to "#2563EB",
            ),
            dark = mapOf(
                "primary" to "#60A5FA", "onPrimary" to "#0B1220", "background" to "#0B0F17",
                "surface" to "#161B26", "text" to "#E5E7EB", "textMuted" to "#9CA3AF",
                "border" to "#2A3140", "danger" to "#F87171", "success" to "#4ADE80",
                "warning" to "#FBBF24", "info" to "#60A5FA",
            ),
        )

        private fun parseColors(o: Any?): Map<String, String> {
            // A missing or non-object value adds nothing, leaving the defaults from the merge.
            val m = o as? Map<*, *> ?: return emptyMap()
            // Keys and values are stringified as they come, so a JSON null becomes the text "null"
            // and a number becomes its decimal text.
            return m.entries.associate { "${it.key}" to "${it.value}" }
        }
        private fun parseNumbers(o: Any?, fallback: Map<String, Number>): Map<String, Number> {
            val m = o as? Map<*, *> ?: return fallback
            // A present object replaces the defaults as a whole: keys it omits are not filled from
            // the fallback, non-numeric values are dropped, and an empty object yields an empty
            // group.
            return m.entries.mapNotNull { (k, v) -> (v as? Number)?.let { "$k" to it } }.toMap()
        }

        /**
         * Build tokens from a parsed JSON map. Colors are merged over [DEFAULTS];
         * the numeric groups and the font family replace the defaults when present.
         */
        fun fromJson(j: Map<String, Any?>): DesignTokens {
            // A missing or non-object font falls back to an empty map, so both family and size
            // take their defaults.
            val font = j["font"] as? Map<*, *> ?: emptyMap<Any, Any>()
            val d = DEFAULTS
            return DesignTokens(
                light = d.light + parseColors(j["light"]),
                dark = d.dark + parseColors(j["dark"]),
                radius = parseNumbers(j["radius"], d.radius),
                spacing = parseNumbers(j["spacing"], d.spacing),
                fontFamily = (font["family"] as? String) ?: d.fontFamily,
                fontSize = parseNumbers(font["size"], d.fontSize),
            )
        }
    }
}
