package com.obrerio.android.domain.runtime

import com.obrerio.android.domain.catalog.AppVerType

/**
 * 启动选项。
 *  - entryPath / pathOnTop：入口页面路径及其放置方式。
 *  - params / verType / previewTicket：启动参数、版本类型与预览票据。
 *  - opener：打开方标识。
 */
data class MiniStartOptions(
    val entryPath: String? = null,
    val pathOnTop: Boolean = false,
    val isForceUpdate: Boolean = false,
    val params: String? = null,
    val verType: Int = AppVerType.ONLINE,
    val previewTicket: String? = null,
    val opener: String? = null,
    /** 透传给小程序的附加数据。 */
    val extraData: Any? = null,
    /** 展示用的标题 / 图标地址。 */
    val title: String? = null,
    val iconUrl: String? = null,
)
