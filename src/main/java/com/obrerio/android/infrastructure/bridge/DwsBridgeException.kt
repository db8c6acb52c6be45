/*
 * Carries a bridge failure as an exception whose code, message and optional data toWire turns into
 * the wire map.
 */
package com.obrerio.android.infrastructure.bridge

/** 业务失败的协议化描述（wire：`{code,message,data?}`）。 */
class DwsBridgeException(
    val code: String,
    message: String,
    val data: Any? = null,
) : Exception(message) {
    /**
     * The data key is omitted when data is null, so a plain failure serializes to code and message
     * only.
     */
    fun toWire(): Map<String, Any?> = buildMap {
        put("code", code)
        put("message", message)
        if (data != null) put("data", data)
    }

    companion object {
        fun invalid(message: String) = DwsBridgeException(DwsErrorCode.INVALID_PARAMS, message)
        fun cancelled(message: String = "Cancelled by the user.") =
            DwsBridgeException(DwsErrorCode.CANCELLED, message)
    }
}
