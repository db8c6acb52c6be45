/*
 * Suspend operations on untyped values stored under string keys, plus an info query and a byte
 * limit.
 */
package com.obrerio.android.application.port

/** App-scoped key-value storage. */
interface KeyValueStore {
    suspend fun get(key: String): Any?

    suspend fun set(key: String, value: Any?)

    suspend fun remove(key: String)

    suspend fun clear()

    suspend fun info(): Pair<List<String>, Long>

    val limitBytes: Long
}
