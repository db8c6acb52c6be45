package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.shared.sha256Hex
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost
import com.obrerio.android.infrastructure.bridge.DwsCallContext

/**
 * `device` methods: system capabilities provided by the host app and exposed to the page
 * through the bridge.
 */
class DeviceApi(private val c: PageContext) : ApiGroup {

    override fun install(host: DwsBridgeHost) = with(host) {
        // Map `+` lets the right side win, so these four keys replace any same-named keys from the
        // port's info.
        register("device.info") { c.device.info() + mapOf(
            "deviceId" to appScopedDeviceId(c.services.deviceId, c.app.appId),
            "language" to c.services.languageTag(),
            "hostName" to c.services.settings.appName,
            "hostVersion" to c.services.settings.appVersion,
        ) }
        // A missing durationMs falls back to 15 ms.
        register("device.vibrate") { args -> c.device.vibrate(args.optInt("durationMs") ?: 15); null }
        register("device.writeClipboard") { args -> c.device.writeClipboard(args.string("text")); null }
        register("device.readClipboard") { mapOf("text" to c.device.readClipboard()) }
        register("device.keepScreenOn") { args ->
            val on = args.optBool("on") ?: throw DwsBridgeException.invalid("\"on\" is required and must be a boolean.")
            c.device.keepScreenOn(on)
            null
        }
    }

    /**
     * take(32) keeps the first 32 of the 64 hex characters, so 128 of the 256 digest bits.
     */
    companion object {
        // Stable per-device identifier for API usage, but one app cannot use it to correlate the
        // same device with another App in the same host.
        fun appScopedDeviceId(deviceId: String, appId: String): String =
            sha256Hex("$deviceId|$appId").take(32)
    }
}
