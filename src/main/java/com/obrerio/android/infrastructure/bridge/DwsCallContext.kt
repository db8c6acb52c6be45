/*
 * Wraps one bridge call and gives typed access to its params. Every accessor throws an
 * INVALID_PARAMS DwsBridgeException naming the key when the value has the wrong type.
 */
package com.obrerio.android.infrastructure.bridge

import com.obrerio.android.infrastructure.json.asMap

/** 一次 bridge 调用的上下文：appId、api 与参数；参数类型不符时抛 INVALID_PARAMS。 */
class DwsCallContext(
    val appId: String,
    val api: String,
    val params: Map<String, Any?>,
) {
    /**
     * A missing key and a non-string value both throw, with the same message.
     */
    fun string(key: String): String =
        params[key] as? String ?: throw DwsBridgeException.invalid("\"$key\" is required and must be a string.")

    /**
     * The opt accessors return null only for a missing or null value; a present value of another
     * type still throws.
     */
    fun optString(key: String): String? = when (val v = params[key]) {
        null -> null
        is String -> v
        else -> throw DwsBridgeException.invalid("\"$key\" must be a string.")
    }

    /**
     * Any Number is accepted and converted with toInt, so 2.9 becomes 2.
     */
    fun optInt(key: String): Int? = when (val v = params[key]) {
        null -> null
        is Number -> v.toInt()
        else -> throw DwsBridgeException.invalid("\"$key\" must be a number.")
    }

    fun optBool(key: String): Boolean? = when (val v = params[key]) {
        null -> null
        is Boolean -> v
        else -> throw DwsBridgeException.invalid("\"$key\" must be a boolean.")
    }

    /**
     * Only the list itself is checked; its element types are not.
     */
    @Suppress("UNCHECKED_CAST")
    fun list(key: String): List<Any?> =
        params[key] as? List<Any?> ?: throw DwsBridgeException.invalid("\"$key\" is required and must be an array.")

    /**
     * A matching object is passed through asMap before it is returned.
     */
    fun optMap(key: String): Map<String, Any?>? = when (val v = params[key]) {
        null -> null
        is Map<*, *> -> asMap(v)
        else -> throw DwsBridgeException.invalid("\"$key\" must be an object.")
    }
}
