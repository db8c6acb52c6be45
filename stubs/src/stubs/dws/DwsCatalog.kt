package stubs.dws

// Stand-in for the DWS backend (tests and the start command only, not part of the app): the
// mini-apps it publishes, read from the folders under stubs/dws/apps/<appId>/.

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * One published mini-app. Its folder holds the bundle (`app.json`, `index.html`, …) and `dws.json`,
 * the backend's own record of it: name, version, `builds` per verType, catalog `category`/`pinned`,
 * `grants`, `permissions`, `policy`, `theme`, `icon` (its URL), `children`, `onlyViaParent`, message `templates`.
 */
class MiniApp(val id: String, private val dir: File, private val common: File) {
    @Suppress("UNCHECKED_CAST")
    val record: Map<String, Any?> = StubJson.parse(File(dir, "dws.json").readText()) as Map<String, Any?>

    /** Build number per verType (0 online, 1 develop, 2 preview, 3 experience); a missing verType has no build. */
    val builds: MutableMap<Int, Int> = ConcurrentHashMap<Int, Int>().apply {
        (record["builds"] as Map<*, *>).forEach { (k, v) -> put(k.toString().toInt(), (v as Number).toInt()) }
    }

    val grants: List<String> get() = strings("grants")
    val children: List<String> get() = strings("children")
    val onlyViaParent: Boolean get() = record["onlyViaParent"] == true
    val category: String? get() = record["category"] as? String
    val pinned: Boolean get() = record["pinned"] == true
    @Suppress("UNCHECKED_CAST")
    val templates: Map<String, Map<String, Any?>> get() = (record["templates"] as? Map<String, Map<String, Any?>>).orEmpty()

    /** The package: every bundle file of the folder (not `dws.json`) plus the shared files, in a fixed order and time. */
    val zip: ByteArray by lazy {
        val files = sortedMapOf<String, File>()
        common.listFiles().orEmpty().filter { it.isFile }.forEach { files[it.name] = it }
        dir.walkTopDown().filter { it.isFile && it.name != "dws.json" }.forEach { files[it.relativeTo(dir).invariantSeparatorsPath] = it }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, file) ->
                zip.putNextEntry(ZipEntry(name).apply { time = FIXED_TIME })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        out.toByteArray()
    }
    val sha256: String by lazy { MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) } }

    /** The catalog listing (MiniAppListingDto's shape). */
    fun listing(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "name" to record["name"],
        "description" to record["description"],
        "type" to "web",
        "version" to record["version"],
        "minHostVersion" to record["minHostVersion"],
        "entry" to ENTRY,
        "visibility" to mapOf("defaultPinned" to pinned, "category" to category, "tags" to strings("tags")),
        "permissions" to strings("permissions"),
        "policy" to record["policy"],
        "theme" to record["theme"],
        "icon" to (record["icon"] as? String)?.let { mapOf("url" to it) },
    )

    /** The launch manifest for [verType] (ManifestDto's shape), its package served from [base]. */
    fun manifest(verType: Int, base: String): Map<String, Any?> {
        val build = builds[verType] ?: throw StubError(404, "NOT_FOUND", "$id has no build for verType $verType.")
        return linkedMapOf(
            "appId" to id,
            "name" to record["name"],
            "version" to record["version"],
            "buildNumber" to build,
            "verType" to verType,
            "type" to "web",
            "entry" to ENTRY,
            "packageUrl" to "${base}packages/${URLEncoder.encode(id, "UTF-8")}/$verType/$build.zip",
            "packageSha256" to sha256,
            "packageSizeBytes" to zip.size,
            "minHostBuild" to (record["minHostBuild"] ?: 0),
            "minHostVersion" to record["minHostVersion"],
            "permissions" to strings("permissions"),
            "policy" to record["policy"],
            "routing" to mapOf("basePath" to "/", "deepLinkPatterns" to strings("deepLinkPatterns")),
            "theme" to record["theme"],
            "permissionReasons" to record["permissionReasons"],
            "children" to children,
            "onlyViaParent" to onlyViaParent,
        )
    }

    private fun strings(key: String): List<String> = (record[key] as? List<*>).orEmpty().map { it.toString() }

    private companion object {
        val ENTRY = mapOf("mode" to "local", "assetPath" to "index.html")
        const val FIXED_TIME = 315_964_800_000L // 1980-01-06, within the zip's DOS time range
    }
}

/** The mini-apps of the folders under `<dataDir>/apps`, each named by its app id. */
class DwsCatalog(dataDir: File) {
    val apps: Map<String, MiniApp> = File(dataDir, "apps").listFiles().orEmpty()
        .filter { File(it, "dws.json").isFile }
        .associate { it.name to MiniApp(it.name, it, File(dataDir, "common")) }
        .toSortedMap()

    operator fun get(appId: String): MiniApp? = apps[appId]
}
