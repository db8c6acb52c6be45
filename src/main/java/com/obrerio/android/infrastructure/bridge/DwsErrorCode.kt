/*
 * Defines the error code strings placed in the code field of DwsBridgeException's wire map; its
 * factories use INVALID_PARAMS and CANCELLED.
 */
package com.obrerio.android.infrastructure.bridge

/** DWS 错误码字面量。 */
object DwsErrorCode {
    const val VERSION_MISMATCH = "ERR_VERSION_MISMATCH"
    const val PERMISSION_DENIED = "ERR_PERMISSION_DENIED"
    const val NOT_CONNECTED = "ERR_NOT_CONNECTED"
    const val DOMAIN_NOT_ALLOWED = "ERR_DOMAIN_NOT_ALLOWED"
    const val QUOTA_EXCEEDED = "ERR_QUOTA_EXCEEDED"
    const val INVALID_PARAMS = "ERR_INVALID_PARAMS"
    const val CANCELLED = "ERR_CANCELLED"
    const val UNIMPLEMENTED = "ERR_UNIMPLEMENTED"
    const val INTERNAL = "ERR_INTERNAL"
}
