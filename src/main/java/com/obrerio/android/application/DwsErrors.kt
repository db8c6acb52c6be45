/*
 * Defines error codes as const strings, which Kotlin inlines as literals wherever they are
 * referenced.
 */
package com.obrerio.android.application

/** 跨層共用錯誤碼 */
object DwsErrors {
    const val NOT_LOGGED_IN = "ERR_NOT_LOGGED_IN"
    const val SESSION_EXPIRED = "ERR_SESSION_EXPIRED"
    const val CANCELLED = "ERR_CANCELLED"
    const val INVALID_PARAMS = "ERR_INVALID_PARAMS"
    const val PERMISSION_DENIED = "ERR_PERMISSION_DENIED"
}
