package com.obrerio.android.application.distribution

import com.obrerio.android.BootTrace
import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.application.port.BundleStore
import com.obrerio.android.application.port.DistributionRepository
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.PresetSource
import com.obrerio.android.domain.catalog.AppVerType
import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.BundleIntegrity
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.PackageException
import com.obrerio.android.domain.permission.DomainAllowlist
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.shared.DomainException
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mini-app distribution flow.
 *
 * Responsibilities:
 * - resolve the app_info manifest,
 * - classify the bundle (LOCAL vs REMOTE),
 * - download + install a LOCAL package through [BundleStore],
 * - cache-first load,
 * - on network failure fall back to the last installed bundle (offline
 *   fallback),
 * - PREVIEW (verType=2) uses a ticket and skips the build cache check.
 */
class BundleResolver(
    private val distribution: DistributionRepository,
    private val store: BundleStore,
    /** Host build number, checked against the manifest by [BundleIntegrity.checkHost]. */
    private val hostBuild: Int,
    /** Host app version, checked against the manifest by [BundleIntegrity.checkHost]. */
    private val hostVersion: String?,
    /** The device identity sent with manifest and sync requests. */
    private val deviceId: String,
    /** A scope for detached background work. */
    private val scope: CoroutineScope,
    /** Bundled fallback packages, installed when the network is unavailable. */
    private val presets: PresetSource? = null,
    private val maxPackageBytes: Long = 64L * 1024 * 1024,
    /**
     * Upper bound (ms) on how long an open with a cached bundle waits for a
     * fresh manifest answer; past it the version on disk is returned and the
     * update goes on in the background. `0` means do not wait at all.
     */
    private val checkWaitMs: Long = 2_000,
    /** Bulk sync snapshot: manifests from a single sync request, so an open
     *  needs no ping of its own. */
    private val synced: SyncedCatalog? = null,
) {
    /** The last background update started by [resolve] when the fresh answer did not arrive in time. */
    var lastBackgroundUpdate: Job? = null
        private set

    /** Fires when a downloaded bundle lands on disk through [BundleStore.install]. */
    var onInstalled: ((InstalledBundle) -> Unit)? = null

    // In-flight dedup keyed by appId/verType/ticket: two concurrent resolve()
    // calls share one fetch+install instead of double-downloading. The Deferred
    // is removed from the map once it completes, so a later resolve refetches.
    private val inFlight = HashMap<String, Deferred<InstalledBundle>>()
    /**
     * Guards inFlight, a plain HashMap that is read and written from concurrent coroutines.
     */
    private val lock = Mutex()

    /**
     * Resolves a launchable bundle.
     *
     * - `verType = 2` (preview): always fetches from the network with the ticket.
     * - `verType = 0` (stable): if a bundle that matches the remote `buildNumber`
     *   is already installed, it is returned (cache-first); otherwise it
     *   downloads a new build and activates it.
     * - Offline / network failure: falls back to a bundled preset or the last
     *   installed bundle; the error is rethrown only when nothing is available.
     */
    suspend fun resolve(
        appId: String,
        verType: Int = AppVerType.ONLINE,
        /** Skip the sync snapshot and the update-check window; the manifest is requested anew. */
        forceUpdate: Boolean = false,
        /** Preview ticket (PREVIEW entry); no ticket for catalog entries. */
        previewTicket: String? = null,
    ): InstalledBundle {
        // PREVIEW always hits the network with a ticket; never short-circuit to cache.
        if (verType == AppVerType.PREVIEW) {
            // The dedup key includes the ticket, so previews with different tickets never share a
            // fetch.
            return fetch(appId, verType, previewTicket)
        }

        // A stable open takes the manifest from the bulk sync snapshot when it
        // has one, instead of a ping of its own.
        val syncedManifest = if (forceUpdate || verType != AppVerType.ONLINE) {
            // Only stable opens (verType 0) use the snapshot; any other verType asks the backend.
            null
        } else {
            synced?.manifest(appId)
        }
        if (syncedManifest != null) {
            BootTrace.mark("[$appId] build known from sync: no check")
            return try {
                fetch(appId, verType, null, syncedManifest)
            } catch (e: PackageException) {
                // The snapshot may be stale: drop it and fall back to the disk, or rethrow.
                synced?.forget(appId)
                // Only PackageException falls back to the disk; other exceptions propagate
                // unchanged.
                store.installed(appId, verType) ?: throw e
            }
        }
        val startedAt = System.currentTimeMillis()
        val check = if (forceUpdate) {
            null
        } else {
            // The fresh manifest check runs in parallel with the disk lookup.
            scope.async { runCatching { guard { distribution.manifest(appId, verType, deviceId, null) } } }
        }
        val installed = store.installed(appId, verType)
        if (installed != null && check != null) {
            // A cached bundle is already on disk: wait for the fresh answer at
            // most checkWaitMs. No window (0/negative) means do not wait at all.
            val remaining = checkWaitMs - (System.currentTimeMillis() - startedAt)
            val waited = when {
                checkWaitMs <= 0 -> null
                // On timeout only the wait ends; check runs in scope and keeps going, so the
                // background update below can still await it.
                remaining > 0 -> withTimeoutOrNull(remaining) { check.await() }
                // The window already closed on its own: we take what is ready, no wait.
                check.isCompleted -> check.await()
                else -> null
            }
            // FORBIDDEN deletes the local copy and rethrows; a timeout or
            // another failure means no build is known.
            val remote = waited?.let { refuseIfForbidden(appId, it) }
            val waitedMs = System.currentTimeMillis() - startedAt
            val answer = remote?.let { "build ${it.buildNumber}" }
                ?: "none (cache, check goes on)"
            BootTrace.mark("[$appId] update check: waited ${waitedMs}ms, answer=$answer, cached build ${installed.manifest.buildNumber}")
            if (remote == null) {
                // No answer in time: open the version on disk now and let the
                // check finish and update the disk in the background.
                lastBackgroundUpdate = scope.launch {
                    runCatching {
                        // A FORBIDDEN answer here still deletes the local copy, but the throw is
                        // swallowed. The caller has already received the installed bundle.
                        val manifest = refuseIfForbidden(appId, check.await())
                        fetch(appId, verType, null, manifest)
                    }
                }
                return installed
            }
            // With a fresh build known, a failed download or install still opens the cached
            // bundle.
            return runCatching {
                fetch(appId, verType, null, remote)
            }.getOrElse { installed }
        }
        try {
            // With forceUpdate there is no check, so fetch requests the manifest itself. With
            // forceUpdate and a cached bundle, the waiting branch above is skipped as well.
            val remote = check?.let { c -> refuseIfForbidden(appId, c.await()) }
            return fetch(appId, verType, null, remote)
        } catch (e: PackageException) {
            // NETWORK is a failed request, not a status: the network or the backend is unavailable.
            if (e.code == MiniAppStartResult.OFFLINE) {
                // Offline: the last installed bundle, else a bundled preset.
                return installed ?: installPreset(appId) ?: throw e
            }
            throw e
        }
    }

    /**
     * Warms the given apps: with [download] the packages are fetched and
     * installed, otherwise only the manifests are requested. Failures are ignored.
     */
    suspend fun preDownload(appIds: List<String>, download: Boolean = false) {
        // Apps are warmed one after another; each failure is swallowed so the rest still run.
        appIds.forEach { appId ->
            runCatching {
                if (download) {
                    fetch(appId, AppVerType.ONLINE, null)
                } else {
                    distribution.manifest(appId, AppVerType.ONLINE, deviceId, null)
                }
            }
        }
    }

    /**
     * Bulk catalog sync (see [SyncedCatalog]): one request covers the given
     * apps, or every installed one when [appIds] is null. True -- the server
     * answered; false -- no snapshot or no answer. Outdated local packages are
     * fetched in the background; with an explicit list, missing ones too.
     */
    @Throws(DwsBackendException::class)
    suspend fun sync(appIds: List<String>? = null): Boolean {
        val sync = synced ?: return false
        // Without a list, sync whatever is installed.
        val ids = appIds ?: store.installedAppIds()
        // An empty list answers true without any request.
        if (ids.isEmpty()) return true
        val results = distribution.sync(ids, deviceId) ?: return false
        // The snapshot is stored before the per-app handling, so opens can use it even while
        // prefetches are still running.
        sync.put(results)
        results.forEach { result ->
            // Access was revoked: drop the local copy.
            if (result.error == FORBIDDEN_CODE) store.delete(result.appId)
            val manifest = result.manifest ?: return@forEach
            // REMOTE apps have no package to prefetch.
            if (manifest.isRemote) return@forEach
            val installed = store.installed(result.appId, AppVerType.ONLINE)
            val outdated = installed == null || installed.manifest.buildNumber != manifest.buildNumber
            // Without an explicit list, only apps already on disk are refreshed. An explicit list
            // also downloads apps that are not installed.
            if (outdated && (installed != null || appIds != null)) {
                scope.launch { runCatching { fetch(result.appId, AppVerType.ONLINE, null, manifest) } }
            }
        }
        return true
    }

    private suspend fun fetch(
        appId: String,
        verType: Int,
        ticket: String?,
        known: LaunchManifest? = null,
    ): InstalledBundle {
        // Dedup: if an identical fetch is already in flight, await it.
        val key = "$appId/$verType/${ticket ?: ""}"
        // The lookup and insert happen under one lock so two callers cannot both miss the map and
        // start separate downloads.
        val deferred = lock.withLock {
            // The shared fetch runs in scope, not in the caller, so one caller being cancelled
            // does not cancel it for the others. A caller that joins an existing fetch gets that
            // fetch's result; its own known manifest is ignored.
            inFlight[key] ?: scope.async { doFetch(appId, verType, ticket, known) }.also { created ->
                inFlight[key] = created
                created.invokeOnCompletion {
                    // invokeOnCompletion runs a plain callback that cannot suspend, so the removal
                    // is launched to take the mutex. The identity check keeps a newer Deferred
                    // that reused the same key from being removed by an older one finishing.
                    scope.launch { lock.withLock { if (inFlight[key] === created) inFlight.remove(key) } }
                }
            }
        }
        return deferred.await()
    }

    /**
     * Uses [known] when given, otherwise requests the manifest; then installs
     * the package, or builds a REMOTE bundle.
     */
    private suspend fun doFetch(
        appId: String,
        verType: Int,
        ticket: String?,
        known: LaunchManifest?,
    ): InstalledBundle {
        // A known manifest skips the request entirely, so it is not re-validated against the
        // backend here.
        val manifest = known ?: guard { distribution.manifest(appId, verType, deviceId, ticket) }

        // Host compatibility gate before paying for a download.
        BundleIntegrity.checkHost(manifest, hostBuild, hostVersion)

        // A REMOTE webapp: nothing to download or install locally.
        if (manifest.isRemote) {
            // Only https entries are allowed, http only to a loopback host.
            val entryUrl = manifest.entry.url.orEmpty()
            val parsed = runCatching { URI(entryUrl) }.getOrNull()
            // A string that does not parse, or a URI with no host, such as a relative path, is
            // rejected with the same 1004 as an insecure scheme.
            if (parsed == null || parsed.host.isNullOrEmpty() || !DomainAllowlist.isSecureOrLoopback(parsed.scheme, parsed.host)) {
                throw PackageException(MiniAppStartResult.INTEGRITY_FAILED, "A remote mini-app needs an https entry.url (http only to localhost).")
            }
            // A remote launch drops any package left on disk.
            store.delete(appId)
            // The remote config is best-effort: a missing or broken one leaves the bundle without it.
            return distribution.remoteAppJson(parsed.toString()).let { appJson ->
                appJson?.let { runCatching { AppConfig.fromJson(it) }.getOrNull() }
                    ?.let { InstalledBundle.remote(manifest, it) }
                    ?: InstalledBundle.remote(manifest)
            }
        }

        // A published build with no files is a backend problem, not a download error.
        val url = manifest.packageUrl ?: throw PackageException(
            MiniAppStartResult.NOT_FOUND,
            "No package is published for ${manifest.appId}.",
        )

        // Cache check by build before the download; PREVIEW always refetches.
        if (verType != AppVerType.PREVIEW) {
            // A non-null result means this build is already on disk, so the download is skipped.
            store.refreshManifest(manifest)?.let { return it }
        }

        // Download under the size limit; failures map to download codes.
        val bytes = guard(downloadFailure = true) { distribution.download(url, maxPackageBytes) }
        val installed = store.install(bytes, manifest)
        // A failing listener does not fail the install that already happened.
        runCatching { onInstalled?.invoke(installed) }
        return installed
    }

    /** Installs the bundled preset for [appId], if any; a rejected preset gives null. */
    private suspend fun installPreset(appId: String): InstalledBundle? {
        val (bytes, manifest) = presets?.load(appId) ?: return null
        return try {
            store.install(bytes, manifest)
        } catch (e: PackageException) {
            null
        }
    }

    /**
     * FORBIDDEN (1010) deletes the local copy and rethrows; any other failure
     * gives null ("no build known"), a success gives the manifest.
     */
    private suspend fun refuseIfForbidden(
        appId: String,
        result: Result<LaunchManifest>,
    ): LaunchManifest? =
        result.fold(
            onSuccess = { it },
            onFailure = { error ->
                if (error is PackageException && error.code == MiniAppStartResult.FORBIDDEN) {
                    // The local copy is deleted before rethrowing so a revoked app is not opened
                    // later from disk.
                    store.delete(appId)
                    throw error
                }
                null
            },
        )

    private companion object {
        /** Backend error code for revoked access. */
        const val FORBIDDEN_CODE = "FORBIDDEN"

        /**
         * Maps a [DomainException] to a [PackageException] with a particular
         * code; download failures use the download codes.
         */
        suspend fun <T> guard(
            downloadFailure: Boolean = false,
            call: suspend () -> T,
        ): T =
            try {
                call()
            } catch (e: PackageException) {
                // An existing PackageException passes through with its own code instead of being
                // remapped.
                throw e
            } catch (e: DomainException) {
                throw PackageException(
                    when (e.code) {
                        // Backend unreachable: resolve falls back to the disk.
                        "NETWORK" -> MiniAppStartResult.OFFLINE
                        FORBIDDEN_CODE -> MiniAppStartResult.FORBIDDEN
                        "DEVICE_LIMIT" -> MiniAppStartResult.DEVICE_LIMIT
                        "PREVIEW_TICKET" -> MiniAppStartResult.PREVIEW_DENIED
                        // A missing download is a download failure; a missing app is 1002.
                        "NOT_FOUND" -> if (downloadFailure) {
                            MiniAppStartResult.DOWNLOAD_FAILED
                        } else {
                            MiniAppStartResult.NOT_FOUND
                        }
                        else -> if (downloadFailure) MiniAppStartResult.DOWNLOAD_FAILED else MiniAppStartResult.INTERNAL
                    },
                    e.message ?: e.code,
                )
            }
    }
}
