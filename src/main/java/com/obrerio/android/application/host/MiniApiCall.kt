package com.obrerio.android.application.host

/**
 * Describes one call handed to a HostServices.customApis handler, which returns Any?.
 */
data class MiniApiCall(
    val appId: String,
    val apiName: String,
    val pageId: Int,
    val params: Map<String, Any?>,
)
