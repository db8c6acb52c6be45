package com.obrerio.android.application.port

/** Usage telemetry: reports the outcome of a launch. */
interface TelemetryRepository {
    /**
     * Defaults report success; pass succeeded false with a failureReason for a failed launch.
     */
    suspend fun reportLaunch(
        appId: String,
        version: String,
        platform: String,
        hostVersion: String,
        deviceId: String,
        succeeded: Boolean = true,
        failureReason: String? = null,
    )
}
