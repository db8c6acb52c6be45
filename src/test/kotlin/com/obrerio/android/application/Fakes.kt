/*
 * Stands in for the backend and for device storage in the application tests. build derives each
 * field from the app id and a number: build("a", 2) has version "1.0.2", build number 2 and
 * packageUrl "pkg/a/2". FakeDistribution records every manifest request and answers from
 * published, error and delayMs, which tests set directly; FakeStore keeps at most one bundle per
 * app id.
 */
package com.obrerio.android.application

import com.obrerio.android.application.port.BundleStore
import com.obrerio.android.application.port.DistributionRepository
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.SyncedApp
import kotlinx.coroutines.delay

/** A published build of [appId]. */
fun build(appId: String, number: Int, verType: Int = 0, children: List<String> = emptyList(), onlyViaParent: Boolean = false) =
    LaunchManifest(appId, appId, "1.0.$number", number, verType, packageUrl = "pkg/$appId/$number", children = children, onlyViaParent = onlyViaParent)

/**
 * The bundle sits at /pkg/<appId>/<build> and its config has one page, "index".
 */
fun installed(m: LaunchManifest) = InstalledBundle("/pkg/${m.appId}/${m.buildNumber}", m, AppConfig.singlePage("index"))

/** The backend's side: published manifests, an error code to answer with, a delay per call. */
class FakeDistribution : DistributionRepository {
    val published = HashMap<String, LaunchManifest>()
    var error: String? = null
    var delayMs = 0L
    var synced: List<SyncedApp>? = null
    val calls = ArrayList<String>()

    override suspend fun manifest(appId: String, verType: Int, deviceId: String?, ticket: String?): LaunchManifest {
        // Each request is recorded before the delay and the error, so failed requests are listed
        // too.
        calls += "manifest $appId/$verType/$ticket"
        delay(delayMs)
        // The error string is used as both the code and the message.
        error?.let { throw DwsBackendException(it, it) }
        return published[appId] ?: throw DwsBackendException("NOT_FOUND", "no $appId")
    }

    // Returns the url's own bytes and ignores maxBytes.
    override suspend fun download(url: String, maxBytes: Long): ByteArray = url.toByteArray()

    override suspend fun grants(appId: String): List<String> = emptyList()

    override suspend fun sync(appIds: List<String>, deviceId: String?): List<SyncedApp>? = synced
}

/** The device's side: one installed build per app. */
class FakeStore : BundleStore {
    val bundles = HashMap<String, InstalledBundle>()

    /**
     * verType is ignored: one bundle per app whatever its version type.
     */
    override suspend fun installed(appId: String, verType: Int) = bundles[appId]

    /**
     * The bytes are ignored, and a new install replaces any earlier build of the app.
     */
    override suspend fun install(bytes: ByteArray, manifest: LaunchManifest) =
        installed(manifest).also { bundles[manifest.appId] = it }

    /**
     * Gives null when the stored build number differs from the manifest's.
     */
    override suspend fun refreshManifest(manifest: LaunchManifest) =
        bundles[manifest.appId]?.takeIf { it.manifest.buildNumber == manifest.buildNumber }

    override suspend fun delete(appId: String, verType: Int?, version: String?) {
        // verType and version are ignored, so the app's only bundle is removed.
        bundles.remove(appId)
    }

    override suspend fun clearAll() = bundles.clear()

    override suspend fun sizeOf(appId: String) = 0L

    override suspend fun installedAppIds() = bundles.keys.toList()
}
