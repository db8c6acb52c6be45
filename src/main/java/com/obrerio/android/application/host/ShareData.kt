/*
 * Payload passed to DwsPlatformEventHandler.customMenuClick together with the clicked menuId.
 */
package com.obrerio.android.application.host

data class ShareData(
    val appId: String,
    val appTitle: String?,
    val path: String?,
    /** 可选的分享 key */
    val shareKey: String?,
)
