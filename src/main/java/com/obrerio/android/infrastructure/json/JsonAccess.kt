/*
 * Casts untyped parse results into maps, lists, strings and numbers so lookups can chain without
 * type checks.
 */
package com.obrerio.android.infrastructure.json

/**
 * JSON 解析结果（Any?）的安全访问扩展：类型不符时返回空集合或 null。
 */
fun Any?.asMap(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()

fun Any?.asList(): List<Any?> = this as? List<Any?> ?: emptyList()

fun Any?.asStrings(): List<String> = asList().mapNotNull { it as? String }

fun Map<String, Any?>.str(key: String): String? = this[key] as? String

/**
 * Any Number is accepted, so a double like 3.9 truncates to 3.
 */
fun Map<String, Any?>.int_(key: String): Int? = (this[key] as? Number)?.toInt()

fun Map<String, Any?>.long_(key: String): Long? = (this[key] as? Number)?.toLong()

/**
 * Only a Boolean true counts; missing or other values give false.
 */
fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true
