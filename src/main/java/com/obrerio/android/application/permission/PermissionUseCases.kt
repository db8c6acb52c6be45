package com.obrerio.android.application.permission

import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.application.port.OsPermissionPort
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.application.port.PermissionDecisionStore
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.permission.MiniPermission
import com.obrerio.android.domain.permission.PermissionState
import com.obrerio.android.domain.shared.DomainException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * `dws.permission`: serves the bridge's permission methods (getSetting, require, openSetting),
 * combining the stored per-mini-app decisions, the user's consent prompts and the OS permission state.
 */
class PermissionUseCases(
    private val store: PermissionDecisionStore,
    private val consent: ConsentPort,
    private val os: () -> OsPermissionPort,
    /** The mini-app's own stated reason per permission capability, by app id. */
    private val reasons: (String) -> Map<String, String> = { emptyMap() },
) {
    /** At most one in-flight require per (account, mini-app, resource); a concurrent call awaits its outcome. */
    private val inFlight = HashMap<String, CompletableDeferred<Unit>>()
    private val lock = Mutex()

    /** getSetting: the current decision per requestable capability, undecided rendered UNDECIDED, never prompting. */
    suspend fun setting(app: AppInfo, permissions: List<String>, accountKey: String): Map<String, PermissionState> {
        val stored = store.read(accountKey, app.appId)
        // Only capabilities usable with the given permissions appear, so stored decisions for
        // others are left out.
        return MiniPermission.usableWith(permissions).associateWith { api ->
            when (stored[api]) {
                true -> PermissionState.GRANTED
                false -> PermissionState.DENIED
                null -> PermissionState.UNDECIDED
            }
        }
    }

    /**
     * require: grant and return, or throw. Holds a per-(mini-app, resource) in-flight coalesce so a
     * concurrent require issues exactly one prompt and one OS call; a waiter gets the outcome of the
     * in-flight require.
     */
    suspend fun require(app: AppInfo, permissions: List<String>, accountKey: String, name: String) {
        // The key includes the account, so requires from different accounts for the same mini-app
        // and resource are never coalesced.
        val key = "$accountKey/${app.appId}/$name"
        val (deferred, owner) = lock.withLock {
            val existing = inFlight[key]
            if (existing != null) existing to false
            else CompletableDeferred<Unit>().also { inFlight[key] = it } to true
        }
        // A waiter never prompts: await() returns when the owner finishes and rethrows the owner's
        // exception if it failed.
        if (!owner) { deferred.await(); return }
        try {
            doRequire(app, permissions, accountKey, name)
        } catch (e: Throwable) {
            // propagate to any waiter, then finish so the key doesn't leak
            deferred.completeExceptionally(e)
            lock.withLock { inFlight.remove(key) }
            throw e
        }
        deferred.complete(Unit)
        // The key is removed only after completion, so a require arriving later starts a fresh
        // attempt instead of reusing this outcome.
        lock.withLock { inFlight.remove(key) }
    }

    private suspend fun doRequire(app: AppInfo, permissions: List<String>, accountKey: String, name: String) {
        if (name !in MiniPermission.ALL) {
            throw DomainException("ERR_INVALID_PARAMS", "Unknown resource \"$name\" (camera, album, location).")
        }
        if (name !in MiniPermission.usableWith(permissions)) {
            throw DomainException(
                "ERR_PERMISSION_DENIED",
                "No granted permission uses the $name; request one of ${MiniPermission.APIS.getValue(name).joinToString(", ")}.",
            )
        }
        var stored = store.read(accountKey, app.appId)
        if (stored[name] == false) {
            if (consent.permissionTurnedOff(app, name)) {
                openSetting(app, permissions, accountKey)
                // The store is read again because the user may have switched the capability back
                // on in the settings just shown.
                stored = store.read(accountKey, app.appId)
            }
            if (stored[name] != true) {
                throw DomainException(
                    "ERR_PERMISSION_DENIED",
                    "The user turned off $name for this mini-app. dws.permission.openSetting() lets them turn it on.",
                )
            }
        }
        val reason = reasons(app.appId)[name] // the mini-app's own stated reason for this permission
        // The OS permission is checked before the mini-app confirmation, so a system refusal never
        // leaves a stored decision.
        when (os().status(name)) {
            OsPermissionStatus.GRANTED -> Unit
            OsPermissionStatus.NOT_DETERMINED -> {
                consent.explainSystemPermission(app, name, reason)
                if (!os().request(name)) {
                    throw DomainException("ERR_PERMISSION_DENIED", "The system denied $name to the app.")
                }
            }
            OsPermissionStatus.PERMANENTLY_DENIED, OsPermissionStatus.RESTRICTED -> {
                if (consent.systemPermissionBlocked(app, name)) os().openSystemSettings()
                throw DomainException(
                    "ERR_PERMISSION_DENIED",
                    "The system denied $name to the app. The user can allow it in the system settings.",
                )
            }
        }
        // At this point a non-null decision can only be true, since a stored false has already
        // thrown unless re-enabled.
        if (stored[name] != null) return // already decided and allowed for this mini-app
        val allowed = consent.confirmPermission(app, name, reason)
        // A refusal is stored too, so the next require takes the turned-off path instead of
        // prompting again.
        store.write(accountKey, app.appId, stored + (name to allowed))
        if (!allowed) {
            throw DomainException("ERR_PERMISSION_DENIED", "The user denied $name to this mini-app.")
        }
    }

    /** openSetting: shows the current decisions; the user's choices for listed capabilities are stored. */
    suspend fun openSetting(app: AppInfo, permissions: List<String>, accountKey: String): Map<String, PermissionState> {
        val current = setting(app, permissions, accountKey)
        if (current.isEmpty()) return current
        // A null result from the settings screen stores nothing and returns the unchanged state.
        val choices = consent.permissionSettings(app, current) ?: return setting(app, permissions, accountKey)
        // Only capabilities shown to the user are overwritten; stored decisions for other
        // capabilities are kept.
        val stored = store.read(accountKey, app.appId) + choices.filterKeys(current::containsKey)
        store.write(accountKey, app.appId, stored)
        return setting(app, permissions, accountKey)
    }

    /** Opens the system settings panel for the app. */
    suspend fun openSystemSettings(): Boolean = os().openSystemSettings()
}
