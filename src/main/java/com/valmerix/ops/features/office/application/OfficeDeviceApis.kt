package com.valmerix.ops.features.office.application

import com.valmerix.ops.core.device.DeviceInfoProvider
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.device.FcmTokenSource
import com.valmerix.ops.features.auth.data.DeviceDto
import com.obrerio.android.DwsAndroid
import com.obrerio.android.application.host.MiniApiCall

/**
 * Registers the device mini-app APIs for first-party office mini-apps:
 * reading the stored ids and device metadata, and forgetting the stored
 * device id.
 */
class OfficeDeviceApis(
    private val device: DeviceInfoProvider,
    private val store: DeviceStore,
    private val fcm: FcmTokenSource,
) {
    fun install(dws: DwsAndroid) {
        // dowaoffice.device — the stored deviceId + userId and the device
        // metadata for the current FCM token.
        dws.registerMiniAppApi("dowaoffice.device") { call: MiniApiCall ->
            firstParty(call) {
                info()
            }
        }
        // dowaoffice.forgetDevice — clears the stored device id.
        dws.registerMiniAppApi("dowaoffice.forgetDevice") { call: MiniApiCall ->
            firstParty(call) {
                // Only the device id is cleared; userId stays stored and is still returned by
                // dowaoffice.device afterwards.
                store.deviceId = null
                // Forgetting has no data to hand back, so the block yields null.
                null
            }
        }
    }

    /**
     * The ids are read on each call, so after forgetDevice this returns a null deviceId.
     */
    private suspend fun info(): Map<String, Any?> =
        mapOf(
            "deviceId" to store.deviceId,
            "userId" to store.userId,
            "device" to device.current(fcm.token()).toMap(),
        )
}

/** Projects the DeviceDto onto the field names the card reads. */
internal fun DeviceDto.toMap(): Map<String, Any?> =
    mapOf(
        "IdTb" to IdTb,
        "tkID" to tkID,
        "DeviceId" to DeviceId,
        "Type" to Type,
        "DeviceName" to DeviceName,
        "Brand" to Brand,
        "Model" to Model,
        "BuildId" to BuildId,
        "SystemVersion" to SystemVersion,
        "Token" to Token,
    )
