package com.obrerio.android.domain.distribution

/** 宿主同步结果：单个小应用的 manifest、授权与错误信息。 */
data class SyncedApp(
    val appId: String,
    val manifest: LaunchManifest?,
    val grants: List<String>?,
    /** 失败原因；null 表示无错误。 */
    val error: String? = null,
)
