/*
 * Holds optional nav bar colour and style strings; the style is matched case-sensitively to pick a
 * text colour name.
 */
package com.obrerio.android.domain.spec

data class MiniAppTheme(
    val navBarColor: String? = null,
    val navBarStyle: String? = null,
) {
    /** light → white，dark → black，其余为 null。 */
    val textStyle: String?
        get() = when (navBarStyle) {
            "light" -> "white"
            "dark" -> "black"
            else -> null
        }
}
