/*
 * Implements the distribution port over DwsApiClient, building per-app paths from the URL-encoded
 * appId and turning JSON into domain objects through ManifestDto. Manifest and grants requests
 * return parsed data and let backend errors propagate. Download is passed straight to the client.
 * Fetching app.json swallows every failure into null. Sync returns null only when the backend
 * answers 404.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.application.port.DistributionRepository
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.SyncedApp
import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.json.asList
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.asStrings
import java.net.URI

/**
 * Manifest / grants / package download / multi-app sync over the DWS backend
 * (the `appId` is URL-encoded into the request path).
 */
class HttpDistributionRepository(private val api: DwsApiClient) : DistributionRepository {

    /**
     * The numeric verType is sent as a string alongside the device id and ticket, which may be
     * null.
     */
    override suspend fun manifest(appId: String, verType: Int, deviceId: String?, ticket: String?): LaunchManifest =
        ManifestDto.fromJson(
            api.getJson(
                "api/v1/runtime/apps/${encodedAppId(appId)}/manifest",
                mapOf("verType" to verType.toString(), "deviceId" to deviceId, "ticket" to ticket),
            ).asMap()
        )

    /**
     * Reads the "grants" field of the response object as a string list.
     */
    override suspend fun grants(appId: String): List<String> =
        api.getJson("api/v1/runtime/apps/${encodedAppId(appId)}/grants")
            .asMap().get("grants").asStrings()

    override suspend fun download(url: String, maxBytes: Long): ByteArray = api.download(url, maxBytes)

    /** Fetches the `app.json` beside the entry URL; null on any failure or when it lists no pages. */
    override suspend fun remoteAppJson(entryUrl: String): Map<String, Any?>? = runCatching {
        val u = URI(entryUrl)
        val base = if (u.path.endsWith("/")) u else u.resolve(".")
        // The download is capped at 1,048,576 bytes, which is 1 MiB.
        val bytes = api.download(base.resolve("app.json").toString(), 1_048_576)
        val parsed = Json.parseObject(String(bytes, Charsets.UTF_8))
        val pages = parsed["pages"] as? List<*>
        parsed.takeIf { !pages.isNullOrEmpty() }
    }.getOrNull()

    override suspend fun sync(appIds: List<String>, deviceId: String?): List<SyncedApp>? {
        // Any other backend status is rethrown unchanged.
        val resp = try {
            api.getJson("sync", mapOf("apps" to appIds.joinToString(","), "deviceId" to deviceId))
        } catch (e: DwsBackendException) {
            // A backend without the sync endpoint answers 404.
            if (e.status == 404) return null else throw e
        }
        return resp.asMap().get("apps").asList().map {
            val o = it.asMap()
            // An entry without a string appId gets an empty id and is removed by the filter below;
            // a manifest is parsed only when it is a JSON object.
            SyncedApp(
                appId = (o["appId"] as? String).orEmpty(),
                manifest = (o["manifest"] as? Map<*, *>)?.let { m -> ManifestDto.fromJson(m.asMap()) },
                grants = o["grants"]?.asStrings(),
                error = o["error"] as? String,
            )
        }.filter { it.appId.isNotEmpty() }
    }
}
