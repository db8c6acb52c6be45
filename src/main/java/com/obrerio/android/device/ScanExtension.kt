/*
 * Exposes barcode scanning to pages as the device.scan bridge call. It requires camera permission,
 * asks for the drivers again on every call, and returns the scanned code and its type as a map.
 */
package com.obrerio.android.device

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.presentation.page.DwsExtension
import com.obrerio.android.presentation.page.DwsExtensionContext

/** Barcode scanning. */
class ScanExtension(private val drivers: () -> DeviceDrivers) : DwsExtension {

    override val name: String = "dws.device.scan"

    override fun install(context: DwsExtensionContext) {
        context.host.register("device.scan") {
            context.requirePermission("camera")
            // If no code comes back, the call fails as cancelled.
            val result = device { drivers().scan() }
                ?: throw DwsBridgeException.cancelled("No code was scanned.")
            mapOf("result" to result.result, "scanType" to result.scanType)
        }
    }
}
