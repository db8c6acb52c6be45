package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/**
 * Composes the [dws.*] handler groups and installs each of them on the host.
 */
class ApiHandlers(private val c: PageContext) {
    fun install(host: DwsBridgeHost) {
        // Every group gets the same PageContext, so handlers share the page's app, entry and
        // runtime.
        val groups: List<ApiGroup> = listOf(
            // Navigation
            NavApi(c),
            // Runtime / app
            AppApi(c),
            // UI
            UiApi(c),
            StorageApi(c),
            DeviceApi(c),
            NetApi(c),
            MediaApi(c),
            AuthApi(c),
            PermissionApi(c),
            TelemetryApi(c),
            // Host-registered APIs
            CustomApi(c),
        )
        // Groups install in list order, with CustomApi last.
        groups.forEach { it.install(host) }
    }
}
