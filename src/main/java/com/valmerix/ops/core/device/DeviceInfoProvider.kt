package com.valmerix.ops.core.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.valmerix.ops.features.auth.data.DeviceDto

/** Describes this device to the office server, with the stored ids and the FCM token. */
class DeviceInfoProvider(
    private val context: Context,
    private val store: DeviceStore,
) {
    @SuppressLint("HardwareIds")
    fun current(fcmToken: String): DeviceDto = DeviceDto(
        IdTb = store.deviceId,
        tkID = store.userId,
        DeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        Type = "android",
        DeviceName = Build.DEVICE,
        Brand = Build.BRAND,
        Model = Build.MODEL,
        BuildId = Build.ID,
        SystemVersion = Build.VERSION.RELEASE,
        Token = fcmToken,
    )
}
