package com.obrerio.android.infrastructure.bridge.api

/**
 * Port: system capabilities, impl-agnostic. `watchNetwork` calls `onChange` with network
 * status maps; the returned action cancels the subscription.
 */
interface DevicePort {
    /**
     * Base map only; DeviceApi adds deviceId, language, hostName and hostVersion, overriding
     * same-named keys.
     */
    fun info(): Map<String, Any?>
    fun vibrate(durationMs: Int)
    fun writeClipboard(text: String)

    /** Current clipboard text. */
    fun readClipboard(): String
    fun keepScreenOn(on: Boolean)
    fun networkStatus(): Map<String, Any?>
    fun watchNetwork(onChange: (Map<String, Any?>) -> Unit): () -> Unit
}
