/*
 * Maps the storage.* bridge calls onto a single store that is looked up once at install from the
 * page's account key and app id, so every handler shares it. Handlers that change data answer
 * null, and info returns the keys, the current size and the store's byte limit.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.application.port.StorageQuotaExceeded
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** `storage.*` —— 本地 KV 存储，按 accountKey + appId 隔离。 */
class StorageApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) {
        val store = c.services.storageFor(c.accountKey, c.app.appId)
        host.register("storage.get") { ctx -> store.get(ctx.string("key")) }
        host.register("storage.set") { ctx ->
            val key = ctx.string("key")
            // Only set checks the key: a key of 1 to 256 characters passes, and an empty or
            // 257-character key fails before the store is written. Get and remove pass keys
            // through unchecked.
            if (key.isEmpty() || key.length > 256) throw DwsBridgeException.invalid("key must be 1-256 characters.")
            try {
                store.set(key, ctx.params["value"])
            } catch (e: StorageQuotaExceeded) {
                throw DwsBridgeException("ERR_QUOTA_EXCEEDED", e.message ?: "Quota exceeded.")
            }
            null
        }
        host.register("storage.remove") { ctx -> store.remove(ctx.string("key")); null }
        host.register("storage.clear") { store.clear(); null }
        host.register("storage.info") {
            val (keys, size) = store.info()
            mapOf("keys" to keys, "currentSizeBytes" to size, "limitSizeBytes" to store.limitBytes)
        }
    }
}
