/*
 * Per-page window settings are read from a JSON map by fromJson and layered with merge, so a
 * page's non-null values replace the defaults. The result is then queried for navigation style and
 * capsule visibility.
 */
package com.obrerio.android.domain.distribution

/**
 * 页面窗口配置。
 */
data class WindowConfig(
    val title: String? = null,
    val background: String? = null,
    val textStyle: String? = null,
    val backgroundColor: String? = null,     // 页面背景色
    val navigationStyle: String? = null,     // "default" | "custom"
    val showCapsule: Boolean? = null,
) {
    /** 未指定 navigationStyle 时，按是否为根页面决定。 */
    fun customNavigation(rootPage: Boolean): Boolean = when (navigationStyle) {
        // A null or unrecognised style falls through to rootPage.
        STYLE_DEFAULT -> false
        STYLE_CUSTOM -> true
        else -> rootPage
    }

    /**
     * A null showCapsule counts as false.
     */
    val capsule: Boolean
        get() = showCapsule == true

    /** override 里的非 null 字段浅覆盖 this。 */
    fun merge(override: WindowConfig?): WindowConfig = override?.let {
        // A null in override keeps the base value, so merge cannot clear a field. For example,
        // base title "Home" with override title null and textStyle "white" gives title "Home" and
        // textStyle "white".
        WindowConfig(
            title = it.title ?: title,
            background = it.background ?: background,
            textStyle = it.textStyle ?: textStyle,
            backgroundColor = it.backgroundColor ?: backgroundColor,
            navigationStyle = it.navigationStyle ?: navigationStyle,
            showCapsule = it.showCapsule ?: showCapsule,
        )
    } ?: this

    companion object {
        const val STYLE_CUSTOM = "custom"
        const val STYLE_DEFAULT = "default"

        /**
         * The arguments are positional, so their order must follow the constructor. A value of the
         * wrong type, such as showCapsule given as a string, becomes null through as?.
         */
        fun fromJson(j: Map<String, Any?>) = WindowConfig(
            j["navigationBarTitleText"] as? String,
            j["navigationBarBackgroundColor"] as? String,
            j["navigationBarTextStyle"] as? String,
            j["backgroundColor"] as? String,
            j["navigationStyle"] as? String,
            j["showCapsule"] as? Boolean,
        )
    }
}
