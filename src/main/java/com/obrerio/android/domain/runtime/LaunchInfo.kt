package com.obrerio.android.domain.runtime

/**
 * 启动页展示信息：appId 以及可选的标题与图标地址。
 */
data class LaunchInfo(
    val appId: String,
    val title: String?,
    val iconUrl: String?,
)
