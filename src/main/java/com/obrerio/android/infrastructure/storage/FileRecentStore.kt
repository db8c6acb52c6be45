/*
 * Keeps a most-recently-used list of apps as a JSON array in one file. `list` and `touch` each
 * hold the mutex and run on the IO dispatcher, so one touch's read-modify-write cannot interleave
 * with another call.
 */
package com.obrerio.android.infrastructure.storage

import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.catalog.AppVerType
import com.obrerio.android.infrastructure.json.Json
import com.obrerio.android.infrastructure.json.asList
import com.obrerio.android.infrastructure.json.asMap
import com.obrerio.android.infrastructure.json.int_
import com.obrerio.android.infrastructure.json.str
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 最近打开应用，按 `appId` 去重、MRU、默认最多 20。 */
class FileRecentStore(private val file: File, private val max: Int = 20) {
    private val lock = Mutex()

    suspend fun list(): List<AppInfo> = lock.withLock { io { read() } }

    suspend fun touch(app: AppInfo) = lock.withLock {
        io {
            // Puts the app first and drops its older entry. With max 3 and stored [B, A, C],
            // touching A gives [A, B, C], and touching D gives [D, B, A].
            val list = (listOf(app) + read().filter { it.appId != app.appId }).take(max)
            file.parentFile?.mkdirs()
            file.writeText(Json.stringify(list.map {
                mapOf("appId" to it.appId, "appVerType" to it.appVerType, "version" to it.version, "name" to it.name, "iconUrl" to it.iconUrl)
            }))
        }
    }

    private fun read(): List<AppInfo> {
        if (!file.isFile) return emptyList()
        // Any read or parse failure yields an empty list, so the next touch rewrites the file from
        // scratch.
        return runCatching {
            asList(Json.parse(file.readText())).map { asMap(it) }.map {
                // A missing appVerType defaults to ONLINE. A missing appId becomes empty, and such
                // entries are then filtered out.
                AppInfo(str(it, "appId") ?: "", int_(it, "appVerType") ?: AppVerType.ONLINE, str(it, "version") ?: "", str(it, "name"), str(it, "iconUrl"))
            }.filter { it.appId.isNotEmpty() }
        }.getOrDefault(emptyList())
    }
}
