@file:JvmName("OfficeDeviceApisKt")

package com.valmerix.ops.features.office.application

import com.valmerix.ops.features.auth.data.DeviceDto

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
