/*
 * Reports how many bytes the office mini-app's stored data takes, split into three groups, and
 * empties the clearable groups on request. Each group holds a lambda that lists its locations
 * again each time it is counted or cleared, so entries created since the last call are included.
 * install registers two calls that run on the IO dispatcher: one runs usage, the other runs clear
 * and then usage, so its reply shows what remains.
 */
package com.valmerix.ops.features.office.application

import android.content.Context
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.storage.DwsPaths
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage-usage APIs for the office mini-app.
 *
 * `dowaoffice.storageUsage` returns the per-group byte counts plus their total.
 * `dowaoffice.clearStorage` deletes the contents of every `clearable` group and then
 * returns the fresh usage. Installed packages (`pkg/`) are only counted, never cleared.
 * Both calls are first-party gated.
 */
class OfficeStorageApis(private val context: Context) {

    /**
     * The root is filesDir/dws; the `pkg` and `data` locations below sit under it.
     */
    private val paths = DwsPaths(File(context.filesDir, "dws"))

    private class Group(
        val key: String,
        val title: String,
        /** Locations belonging to this group. Used for BOTH counting and deletion. */
        val places: () -> List<File>,
        /** Whether `clearStorage` may delete the contents of [places]. */
        val clearable: Boolean,
    )

    // The groups reported by `storageUsage`; `apps` is the only non-clearable one.
    private val groups: List<Group> = listOf(
        Group(
            "files", "Tệp đã tải về",
            { downloadDirs() + openedCopies() },
            clearable = true,
        ),
        Group(
            "images", "Hình ảnh đã xem",
            { listOf("dws-preview", "dws-images").map { File(context.cacheDir, it) } },
            clearable = true,
        ),
        Group(
            "apps", "Ứng dụng đã cài",
            { listOf(File(paths.root, "pkg")) },
            clearable = false,
        ),
    )

    fun install(dws: DwsAndroid) {
        // The usage map is returned as the call's result.
        dws.registerMiniAppApi("dowaoffice.storageUsage") { call -> firstParty(call) { io { usage() } } }
        // Clearing runs before measuring, so the sizes returned are the ones left afterwards.
        dws.registerMiniAppApi("dowaoffice.clearStorage") { call -> firstParty(call) { io { clear(); usage() } } }
    }

    /** Runs [block] on the IO dispatcher. */
    internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Office downloads: the `tmp` directory under every second-level entry of <root>/data. */
    private fun downloadDirs(): List<File> = File(paths.root, "data")
        .listFiles()
        .orEmpty()
        .flatMap { it.listFiles().orEmpty().map { user -> File(user, "tmp") } }

    /** Opened-office copies: dws-open, dws-camera and every dws-share-* entry in the cache dir. */
    private fun openedCopies(): List<File> {
        val fixed = listOf(File(context.cacheDir, "dws-open"), File(context.cacheDir, "dws-camera"))
        // listFiles returns null when the cache dir cannot be listed, and orEmpty turns that into
        // no share entries.
        val shares = context.cacheDir.listFiles { f -> f.name.startsWith("dws-share-") }.orEmpty()
        return fixed + shares.toList()
    }

    internal fun usage(): Map<String, Any> {
        // On the right-hand side, `groups` still means the property, because the local value is
        // not yet in scope there.
        val groups = groups.map { group ->
            mapOf(
                "key" to group.key,
                "title" to group.title,
                "bytes" to group.places().sumOf { sizeOf(it) },
                "clearable" to group.clearable,
            )
        }

        // Example: files 300, images 200 and apps 500 bytes give a totalBytes of 1000.
        return mapOf(
            "totalBytes" to groups.sumOf { it["bytes"] as Long },
            "groups" to groups,
        )
    }

    internal fun clear() {
        // Only the clearable groups' places are emptied; `pkg/` (installed apps) survives.
        for (group in groups) {
            // This skips `apps`, so installed packages are counted but never deleted.
            if (!group.clearable) continue
            for (place in group.places()) {
                // A place may be a single file or a directory whose contents are removed.
                if (place.isFile) {
                    // A path that does not exist is neither a file nor listable, so it is passed
                    // over.
                    place.delete()
                } else {
                    // Only the directory's contents are removed; the directory itself stays in
                    // place.
                    place.listFiles().orEmpty().forEach { entry ->
                        entry.deleteRecursively()
                    }
                }
            }
        }
    }

    /**
     * A plain file is measured by its length, and anything else is left to DwsPaths.sizeOf.
     */
    private fun sizeOf(f: File): Long = if (f.isFile) f.length() else DwsPaths.sizeOf(f)
}
