package com.obrerio.android.application.host

/** 宿主配置 */
data class HostSettings(
    val appName: String,
    val appVersion: String,
    val hostBuild: Int,
    val debug: Boolean,
)
