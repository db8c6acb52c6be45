package com.obrerio.android.device

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.presentation.page.DwsExtension
import com.obrerio.android.presentation.page.DwsExtensionContext

/**
 * Location bridge — `location.get` (single fix) and `location.watch` (stream).
 *
 * Both are guarded twice before any hardware is touched:
 *  1. the `location` permission, and
 *  2. the OS Location-services toggle.
 */
class LocationExtension(private val drivers: () -> DeviceDrivers) : DwsExtension {
    override val name: String = "dws.device.location"

    /** Both gates must pass before any fix is requested. */
    private suspend fun ready(context: DwsExtensionContext) {
        // Permission is checked first, so the services toggle is only read for callers that pass
        // it.
        context.requirePermission("location")
        // A disabled toggle fails the call with LOCATION_SERVICE_OFF instead of requesting a fix.
        if (!drivers().locationServiceEnabled()) {
            throw DwsBridgeException(
                LOCATION_SERVICE_OFF,
                "Location services are turned off on this device.",
            )
        }
    }

    override fun install(context: DwsExtensionContext) {
        context.host.register("location.get") { call ->
            ready(context)
            device {
                drivers().currentLocation(
                    call.optBool("highAccuracy") ?: false,
                )
            }.toWire()
        }
        context.host.registerStream("location.watch") { call, emit ->
            ready(context)
            // Both gates run once when the stream opens; an absent highAccuracy means false.
            drivers().watchLocation(call.optBool("highAccuracy") ?: false) { fix -> emit(fix.toWire()) }
        }
    }

    companion object {
        const val LOCATION_SERVICE_OFF = "ERR_LOCATION_SERVICE_OFF"
    }
}
