package com.obrerio.android.infrastructure.json

// Plain-function forms of the JsonAccess.kt extensions, for callers that write `str(m, "k")`.
// Kept in their own file: `str(m, k)` and `m.str(k)` share one JVM signature.

fun asMap(v: Any?): Map<String, Any?> = v.asMap()

fun asList(v: Any?): List<Any?> = v.asList()

fun asStrings(v: Any?): List<String> = v.asStrings()

fun str(m: Map<String, Any?>, key: String): String? = m.str(key)

fun int_(m: Map<String, Any?>, key: String): Int? = m.int_(key)

fun long_(m: Map<String, Any?>, key: String): Long? = m.long_(key)

fun bool(m: Map<String, Any?>, key: String): Boolean = m.bool(key)
