/*
 * Stores launch packages on disk as extracted zip directories keyed by app id, version type and
 * build number, and reads them back as InstalledBundle values. install checks the bytes, extracts
 * them into a staging directory with path and size limits, validates the entry file and app.json,
 * writes a manifest snapshot, renames the directory into place and then prunes older builds. Every
 * read goes through load, which reports a directory as absent when its manifest or app.json fails
 * to parse. Build numbers come only from directory names that parse as integers, and the public
 * operations run inside io.
 */
package com.obrerio.android.infrastructure.storage

import com.obrerio.android.application.port.BundleStore
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.BundleIntegrity
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.PackageException
import com.obrerio.android.domain.shared.DomainException
import com.obrerio.android.infrastructure.api.ManifestDto
import com.obrerio.android.infrastructure.json.Json
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * File-backed [BundleStore].
 *
 *     pkg/{appId}/{verType}/{buildNumber}/   ← extracted package
 *         ├── .manifest.json                 ← snapshot of the LaunchManifest
 *         └── app.json                       ← multi-page config
 *
 * Installs extract to a `.staging` sibling, validate (entry point +
 * app.json) and only then `rename()` into place. A same-
 * (appId, verType, build) re-install replaces the existing build wholesale.
 */
class FileBundleStore(
    private val paths: DwsPaths,
    private val maxExtractedBytes: Long = 256L * 1024 * 1024,
) : BundleStore {

    /**
     * With builds 3, 7 and 12 on disk, 12 is tried first, and 7 is returned only if 12's manifest
     * or app.json cannot be loaded.
     */
    override suspend fun installed(appId: String, verType: Int): InstalledBundle? =
        io {
            // Newest build first; skip builds whose dir lacks a readable
            // manifest.
            builds(File(paths.packagesOf(appId), verType.toString()))
                .sortedDescending()
                .firstNotNullOfOrNull { load(paths.packageDir(appId, verType, it)) }
        }

    override suspend fun install(bytes: ByteArray, manifest: LaunchManifest): InstalledBundle =
        io {
            // Verify integrity before any disk work is done.
            BundleIntegrity.verify(bytes, manifest)

            val target = paths.packageDir(manifest.appId, manifest.verType, manifest.buildNumber)
            // A target of ".../5" stages into ".../5.staging", which builds() never lists because
            // "5.staging" does not parse as an integer.
            val staging = File(target.path + ".staging")
            // Clears what a failed earlier attempt left behind so its files cannot end up in the
            // new build.
            staging.deleteRecursively()
            staging.mkdirs()

            try {
                extract(bytes, staging)
                // Validate the entry point before anything is installed.
                if (!BundleIntegrity.isSafeEntryName(manifest.entry.assetPath) ||
                    !File(staging, manifest.entry.assetPath).isFile
                ) {
                    throw BundleIntegrity.invalid("Package has no entry file \"${manifest.entry.assetPath}\".")
                }
                // The returned config is discarded; the call is made only for the exception it
                // throws on a bad app.json.
                readConfig(staging, manifest) // validate app.json early
                // The snapshot is written last, so a directory that load accepts always has an
                // already-validated entry file and app.json.
                writeManifest(staging, manifest)
                // The old build is removed first so the rename has no existing directory to
                // collide with.
                target.deleteRecursively()
                if (!staging.renameTo(target)) {
                    throw BundleIntegrity.invalid("Could not install the package.")
                }
            } catch (t: Throwable) {
                staging.deleteRecursively()
                throw t
            }
            // Runs only after a successful rename and keeps the two highest-numbered builds of
            // this appId/verType, and the one just installed.
            prune(manifest.appId, manifest.verType, manifest.buildNumber)
            // The manifest and app.json were validated just before the rename, which is why the
            // result is asserted non-null.
            load(target)!!
        }

    override suspend fun refreshManifest(manifest: LaunchManifest): InstalledBundle? = io {
        val dir = paths.packageDir(manifest.appId, manifest.verType, manifest.buildNumber)
        // Only builds that already have a snapshot are refreshed; nothing is created for a build
        // that is not installed.
        if (!File(dir, MANIFEST_FILE).isFile) return@io null
        writeManifest(dir, manifest)
        load(dir)
    }

    override suspend fun delete(appId: String, verType: Int?, version: String?) {
        io {
            val appDir = paths.packagesOf(appId)
            if (!appDir.exists()) return@io
            // A null verType removes the whole app, a null version removes one verType, and
            // otherwise only builds whose loadable manifest has that version are deleted.
            when {
                verType == null -> appDir.deleteRecursively()
                version == null -> File(appDir, verType.toString()).deleteRecursively()
                else -> builds(File(appDir, verType.toString()))
                    .map { paths.packageDir(appId, verType, it) }
                    .filter { load(it)?.manifest?.version == version }
                    .forEach { it.deleteRecursively() }
            }
        }
    }

    override suspend fun clearAll() {
        io { File(paths.root, "pkg").deleteRecursively() }
    }

    override suspend fun sizeOf(appId: String): Long = io {
        DwsPaths.sizeOf(paths.packagesOf(appId))
    }

    override suspend fun installedAppIds(): List<String> = io {
        // Only verType "0" is examined, and the id comes from the newest loadable manifest rather
        // than from the directory name, so distinct collapses directories that report the same id.
        File(paths.root, "pkg").listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { (File(it, "0")).let { v0 -> builds(v0).sortedDescending() }
                .firstNotNullOfOrNull { b -> load(File(File(it, "0"), b.toString())) }
                ?.manifest
                ?.appId }
            .distinct()
    }

    // --- internals ---------------------------------------------------------

    private fun load(dir: File): InstalledBundle? {
        val manifestFile = File(dir, MANIFEST_FILE)
        if (!manifestFile.isFile) return null
        val manifest = try {
            ManifestDto.fromJson(Json.parseObject(manifestFile.readText()))
        } catch (_: IllegalArgumentException) {
            // Torn / stale metadata — the package isn't usable, so report it
            // as not installed.
            return null
        } catch (_: DomainException) {
            return null
        } catch (_: PackageException) {
            return null
        }
        val config = try {
            readConfig(dir, manifest)
        } catch (_: IllegalArgumentException) {
            return null // treat as not installed
        } catch (_: DomainException) {
            return null
        } catch (_: PackageException) {
            return null
        }
        return InstalledBundle(dir.path, manifest, config)
    }

    private fun readConfig(dir: File, manifest: LaunchManifest): AppConfig {
        val file = File(dir, "app.json")
        // A missing app.json is not an error and yields a single-page config filled from the
        // manifest.
        if (!file.isFile) return AppConfig.singlePage().withManifestDefaults(manifest)
        val raw = try {
            Json.parse(file.readText())
        } catch (e: IllegalArgumentException) {
            throw BundleIntegrity.invalid("app.json is not valid JSON.")
        }
        @Suppress("UNCHECKED_CAST")
        val map = raw as? Map<String, Any?> ?: throw BundleIntegrity.invalid("app.json must be an object.")
        return try {
            AppConfig.fromJson(map).withManifestDefaults(manifest)
        } catch (e: DomainException) {
            // Normalize "bad app.json" to the package failure type.
            throw BundleIntegrity.invalid(e.message ?: e.code)
        }
    }

    private fun extract(bytes: ByteArray, into: File) {
        // The trailing separator stops a sibling such as "5.stagingX" from passing the prefix
        // check against "5.staging".
        val root = into.canonicalPath + File.separator
        var total = 0L
        // Directory entries are counted too, so an archive holding only directories passes the
        // empty check below.
        var entries = 0
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries++
                    if (entry.isDirectory) continue
                    val out = File(into, entry.name)
                    val canonical = out.canonicalFile
                    // The name check and the canonical containment check both apply; "../x" for
                    // example resolves outside root and is refused.
                    if (!BundleIntegrity.isSafeEntryName(entry.name) ||
                        !canonical.path.startsWith(root)
                    ) {
                        throw BundleIntegrity.invalid("Illegal path in package: ${entry.name}")
                    }
                    canonical.parentFile?.mkdirs()
                    FileOutputStream(canonical).use { dest ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = zip.read(buf)
                            if (n < 0) break
                            // The total spans all entries and is checked before each write, so no
                            // chunk that would exceed the limit reaches disk.
                            total += n
                            if (total > maxExtractedBytes) {
                                throw BundleIntegrity.invalid(
                                    "Package expands beyond $maxExtractedBytes bytes.",
                                )
                            }
                            dest.write(buf, 0, n)
                        }
                    }
                }
            }
        } catch (e: ZipException) {
            throw BundleIntegrity.invalid("Package is not a valid zip archive.")
        }
        // Input that yields no entries at all, as ZipInputStream does for bytes that do not start
        // with an entry header, is reported as an invalid archive.
        if (entries == 0) throw BundleIntegrity.invalid("Package is not a valid zip archive.")
    }

    private fun writeManifest(dir: File, manifest: LaunchManifest) {
        File(dir, MANIFEST_FILE).writeText(Json.stringify(ManifestDto.toJson(manifest)))
    }

    /**
     * Delete installed builds numbered below [olderThan]. install() prunes
     * to the two newest builds instead.
     */
    suspend fun removeBuilds(olderThan: Int, appId: String, verType: Int) {
        io {
            builds(File(paths.packagesOf(appId), verType.toString()))
                .filter { it < olderThan }
                .forEach { paths.packageDir(appId, verType, it).deleteRecursively() }
        }
    }

    /** Drop all but the newest build of every installed appid/verType. */
    suspend fun removeOldBuilds() {
        io {
            val pkg = File(paths.root, "pkg")
            pkg.listFiles().orEmpty().filter { it.isDirectory }.forEach { appDir ->
                appDir.listFiles().orEmpty().filter { it.isDirectory }.forEach { verDir ->
                    builds(verDir).sortedDescending().drop(1).forEach {
                        File(verDir, it.toString()).deleteRecursively()
                    }
                }
            }
        }
    }

    /**
     * With builds 9, 8, 7 and 6 and keep 9, drop(2) leaves 7 and 6, which are deleted. Installing
     * build 4 beside 9 and 8 leaves only 4 after the drop, which the filter spares, so three
     * builds remain.
     */
    private fun prune(appId: String, verType: Int, keep: Int) {
        builds(File(paths.packagesOf(appId), verType.toString()))
            .sortedDescending()
            .drop(2)
            .filter { it != keep }
            .forEach { paths.packageDir(appId, verType, it).deleteRecursively() }
    }

    /**
     * A missing directory makes listFiles return null, which gives an empty list.
     */
    private fun builds(dir: File): List<Int> =
        dir.listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { it.name.toIntOrNull() }

    private companion object {
        /**
         * The snapshot file's presence is what marks a build directory as complete.
         */
        const val MANIFEST_FILE = ".manifest.json"
    }
}
