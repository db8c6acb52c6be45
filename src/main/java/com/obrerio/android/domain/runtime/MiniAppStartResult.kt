/*
 * Carries the outcome of a launch as an integer code plus an info map; isOk is true only when the
 * code is 0, and message reads the map's "message" entry, which fail sets.
 */
package com.obrerio.android.domain.runtime

/** 一次启动的结果。code 是稳定整数错误码（0 = 成功），info 带附加字段。 */
data class MiniAppStartResult(
    val code: Int,
    val info: Map<String, Any?> = emptyMap(),
) {
    val isOk get() = code == OK
    /**
     * Yields null when the entry is missing or holds a value that is not a String.
     */
    val message: String? get() = info["message"] as? String

    companion object {
        fun fail(code: Int, message: String) =
            MiniAppStartResult(code, mapOf("message" to message))

        // 结果码常量：宿主代码引用这些常量，不写魔法数字。
        const val OK = 0
        const val NOT_INITIALIZED = 1001
        const val NOT_FOUND = 1002
        const val DOWNLOAD_FAILED = 1003
        const val INTEGRITY_FAILED = 1004
        const val HOST_TOO_OLD = 1005
        const val DEVICE_LIMIT = 1006
        const val PREVIEW_DENIED = 1007
        const val OFFLINE = 1008
        const val CANCELLED = 1009
        const val FORBIDDEN = 1010
        const val INTERNAL = 1099
    }
}
