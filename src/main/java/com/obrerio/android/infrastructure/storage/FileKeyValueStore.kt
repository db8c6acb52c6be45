package com.obrerio.android.infrastructure.storage

import com.obrerio.android.application.port.KeyValueStore
import com.obrerio.android.application.port.StorageQuotaExceeded
import com.obrerio.android.infrastructure.json.Json
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [KeyValueStore] backed by one JSON file. The whole-file [limitBytes] is the
 * `StorageQuotaExceeded` budget for the serialized contents.
 */
class FileKeyValueStore(
    private val file: File,
    override val limitBytes: Long = 10 * 1024 * 1024,
) : KeyValueStore {
    private val lock = Mutex()
    /**
     * Null until first loaded; afterwards reads come from here, not the file.
     */
    private var data: MutableMap<String, Any?>? = null

    private fun loaded(): MutableMap<String, Any?> {
        data?.let { return it }
        val read = if (file.isFile) {
            try {
                LinkedHashMap(Json.parseObject(file.readText()))
            } catch (_: IllegalArgumentException) {
                // A file that fails to parse reads back as empty.
                LinkedHashMap()
            }
        } else {
            LinkedHashMap()
        }
        return read.also { data = it }
    }

    override suspend fun get(key: String): Any? = lock.withLock {
        io { loaded()[key] }
    }

    override suspend fun set(key: String, value: Any?) = write { it[key] = value }

    override suspend fun remove(key: String) = write { it.remove(key) }

    override suspend fun clear() = write { it.clear() }

    override suspend fun info(): Pair<List<String>, Long> = lock.withLock {
        io {
            val map = loaded()
            // Same measure as the quota: UTF-8 bytes of the serialized map.
            val bytes = Json.stringify(map).toByteArray().size.toLong()
            map.keys.toList() to bytes
        }
    }

    /** Applies [change], enforces the byte quota, then writes it through a temporary file. */
    private suspend fun write(change: (MutableMap<String, Any?>) -> Unit) =
        lock.withLock {
            io {
                // Changes go to a copy, so a quota error or failed write leaves the cache as it
                // was; data is replaced only after the file is written.
                val next = LinkedHashMap(loaded())
                change(next)
                val bytes = Json.stringify(next).toByteArray()
                // Checked before touching disk, so an oversized change leaves the file intact.
                if (bytes.size > limitBytes) throw StorageQuotaExceeded(limitBytes)
                file.parentFile?.mkdirs()
                val temp = File(file.path + ".tmp")
                temp.writeBytes(bytes)
                // renameTo can fail when the target already exists on some platforms, so the old
                // file is deleted and the rename retried. A second failure is reported, and the
                // cache keeps what it had.
                if (!temp.renameTo(file)) {
                    file.delete()
                    if (!temp.renameTo(file)) throw IOException("Could not write ${file.name}.")
                }
                data = next
            }
        }
}
