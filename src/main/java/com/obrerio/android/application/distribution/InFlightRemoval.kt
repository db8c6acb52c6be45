package com.obrerio.android.application.distribution

import com.obrerio.android.application.port.InstalledBundle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

/** inFlight 清理：僅在仍指向同一 deferred 時移除 */
private class InFlightRemoval(
    private val resolver: BundleResolver,
    private val key: String,
    private val deferred: Deferred<InstalledBundle>,
) {
    suspend fun run() {
        // The identity check keeps a newer deferred registered under the same key from being
        // removed.
        resolver.lock.withLock { if (resolver.inFlight[key] === deferred) resolver.inFlight.remove(key) }
    }
}
