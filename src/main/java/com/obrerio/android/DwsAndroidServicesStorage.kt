package com.obrerio.android

import com.obrerio.android.application.port.KeyValueStore

/**
 * Both strings are forwarded to storageFor in the same order.
 */
internal class DwsAndroidServicesStorage(
    private val android: DwsAndroid,
) : (String, String) -> KeyValueStore {
    override fun invoke(p1: String, p2: String): KeyValueStore = android.storageFor(p1, p2)
}
