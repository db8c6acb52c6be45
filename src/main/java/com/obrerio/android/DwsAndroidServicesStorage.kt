/*
 * Obtains the key-value store for an account key and app id pair by delegating to android's
 * storageFor.
 */
package com.obrerio.android

import com.obrerio.android.application.port.KeyValueStore

internal class DwsAndroidServicesStorage(
    private val android: DwsAndroid,
) : (String, String) -> KeyValueStore {
    override fun invoke(accountKey: String, appId: String): KeyValueStore = android.storageFor(accountKey, appId)
}
