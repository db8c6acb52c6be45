/*
 * Reports one app launch outcome to the telemetry endpoint, posting every field in a single map,
 * with failureReason sent even when it is null. A DwsBackendException from the post is swallowed,
 * so a backend failure never reaches the caller and launch reporting can't fail the caller's flow.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.application.port.TelemetryRepository
import com.obrerio.android.infrastructure.http.DwsApiClient

/** [TelemetryRepository] — best-effort launch reporting. */
class HttpTelemetryRepository(private val api: DwsApiClient) : TelemetryRepository {

    override suspend fun reportLaunch(
        appId: String,
        version: String,
        platform: String,
        hostVersion: String,
        deviceId: String,
        succeeded: Boolean,
        failureReason: String?,
    ) {
        // Only DwsBackendException is caught here; any other exception thrown by postJson still
        // propagates to the caller.
        try {
            api.postJson(
                "api/v1/telemetry/launch",
                mapOf(
                    "appId" to appId,
                    "version" to version,
                    "platform" to platform,
                    "hostVersion" to hostVersion,
                    "deviceId" to deviceId,
                    "succeeded" to succeeded,
                    "failureReason" to failureReason,
                ),
            )
        } catch (_: DwsBackendException) {
            // Backend failures are ignored.
        }
    }
}
