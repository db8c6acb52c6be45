package com.obrerio.android.application.host

/**
 * 自定义菜单项。对应 platform.getCustomMenus 的条目。
 *
 * 宿主通过 [DwsPlatformEventHandler.getCustomMenus] 返回当前小程序/宿主
 * 可提供的额外菜单。
 */
data class CustomMenu(
    /** 菜单 id */
    val menuId: Int,
    /** 菜单显示文本 */
    val title: String,
    /** 用于分享的 key（可选）。*/
    val shareKey: String? = null,
)
