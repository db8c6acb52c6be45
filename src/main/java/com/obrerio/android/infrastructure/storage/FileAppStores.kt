package com.obrerio.android.infrastructure.storage

import com.obrerio.android.application.port.PermissionDecisionStore
import com.obrerio.android.application.port.SessionHandleStore
import com.obrerio.android.infrastructure.json.Json
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-backed per-app stores in the per-account, per-app data directory ([DwsPaths]):
 *  - `permissions.json` → a capability → allowed map (the [PermissionDecisionStore]),
 *  - `session`          → the opaque IdP session handle ([SessionHandleStore]).
 *
 * One mutex is shared across both stores, so all their file operations are serialised.
 */
class FileAppStores(private val paths: DwsPaths) : PermissionDecisionStore {

    /**
     * The Mutex is not reentrant, so no locked method here may call another locked method, or it
     * would wait forever. The sessions port only delegates and adds no lock of its own.
     */
    private val lock = Mutex()

    private fun file(accountKey: String, appId: String, name: String): File =
        File(paths.dataDir(accountKey, appId), name)

    override suspend fun read(accountKey: String, appId: String): Map<String, Boolean> =
        lock.withLock {
            io {
                val f = file(accountKey, appId, PERMISSIONS_FILE)
                if (!f.isFile) return@io emptyMap()
                runCatching {
                    // Entries whose value is not a Boolean are dropped. Unreadable or malformed
                    // JSON yields an empty map, the same as a missing file.
                    Json.parseObject(f.readText()).mapNotNull { (k, v) -> (v as? Boolean)?.let { k to it } }.toMap()
                }.getOrDefault(emptyMap())
            }
        }

    override suspend fun write(accountKey: String, appId: String, decisions: Map<String, Boolean>) =
        lock.withLock {
            io {
                val f = file(accountKey, appId, PERMISSIONS_FILE)
                // The per-app directory may not exist on first write. The mkdirs result is
                // ignored, and writeText throws if the directory is still absent.
                f.parentFile?.mkdirs()
                f.writeText(Json.stringify(decisions))
            }
        }

    /** The opaque IdP session handle (or null when no session is stored). */
    suspend fun readSession(accountKey: String, appId: String): String? = lock.withLock {
        io {
            val f = file(accountKey, appId, SESSION_FILE)
            // A blank or whitespace-only file counts as no session. A stored handle comes back
            // trimmed.
            if (!f.isFile) null else f.readText().trim().ifEmpty { null }
        }
    }

    suspend fun writeSession(accountKey: String, appId: String, handle: String) = lock.withLock {
        io {
            val f = file(accountKey, appId, SESSION_FILE)
            f.parentFile?.mkdirs()
            f.writeText(handle)
        }
    }

    suspend fun deleteSession(accountKey: String, appId: String): Unit = lock.withLock {
        // Deleting a file that is absent is a no-op, and the result is discarded.
        io { file(accountKey, appId, SESSION_FILE).delete() }
    }

    /** Session-handle port backed by this store. */
    val sessions: SessionHandleStore = object : SessionHandleStore {
        override suspend fun read(accountKey: String, appId: String) = readSession(accountKey, appId)
        override suspend fun write(accountKey: String, appId: String, handle: String) =
            writeSession(accountKey, appId, handle)
        override suspend fun delete(accountKey: String, appId: String) = deleteSession(accountKey, appId)
    }

    private companion object {
        const val PERMISSIONS_FILE = "permissions.json"
        const val SESSION_FILE = "session"
    }
}
