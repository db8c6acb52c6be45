/*
 * Maps account, app and package identifiers onto a fixed directory tree under one root, and
 * converts between dwsfile URIs and real files. The path builders compose one another, so changing
 * dataDir or safe moves every per-app location. toAbsolute and toDwsPath work in opposite
 * directions, both comparing canonical paths against the usr or tmp sandbox prefix. Companion
 * helpers derive account keys, sanitize ids, total directory sizes and persist the device id.
 */
package com.obrerio.android.infrastructure.storage

import com.obrerio.android.domain.shared.sha256Hex
import java.io.File
import java.io.IOException
import java.security.SecureRandom

/**
 * dws 磁盘布局。
 *
 * ```
 * rootDir/
 *  ├─ data/
 *  │   └─ <accountKey>/             ← 登录用户 uid 的 sha256(24) / 未登录 "anonymous"
 *  │       └─ <appId>/
 *  │           ├─ usr/              ← 持久可写沙箱（dwsfile://usr/）
 *  │           ├─ tmp/              ← 临时沙箱（dwsfile://tmp/）
 *  │           └─ store.json
 *  ├─ pkg/
 *  │   └─ <safeId>/<verType>/<build>/
 *  ├─ device.id                     ← 设备 ID
 *  └─ recent.json
 * ```
 *
 * - accountKey：uid 做 sha256 取前 24 位作目录名。
 * - appId 转义：[A-Za-z0-9._-] 之外字符一律换 _。
 * - `dwsfile://usr/<rel>` ↔ `<root>/data/<ak>/<appId>/usr/<rel>`。
 */
class DwsPaths(val root: File) {

    fun packagesOf(appId: String): File = File(root, "pkg/${safe(appId)}")
    fun packageDir(appId: String, verType: Int, build: Int): File =
        File(packagesOf(appId), "$verType/$build")

    fun dataRoot(accountKey: String): File = File(root, "data/$accountKey")
    fun dataDir(accountKey: String, appId: String): File =
        File(dataRoot(accountKey), safe(appId))
    fun storeFile(accountKey: String, appId: String): File =
        File(dataDir(accountKey, appId), "store.json")
    fun usrDir(accountKey: String, appId: String): File =
        File(dataDir(accountKey, appId), "usr")
    fun tmpDir(accountKey: String, appId: String): File =
        File(dataDir(accountKey, appId), "tmp")

    fun deviceIdFile(): File = File(root, "device.id")
    fun recentFile(): File = File(root, "recent.json")

    /** `dwsfile://usr/<rel>` / `dwsfile://tmp/<rel>` → 真实文件；非法 / 越界 → null。 */
    fun toAbsolute(accountKey: String, appId: String, dwsPath: String): File? {
        // Backslashes are refused so that only forward slashes separate segments.
        if ("\\" in dwsPath || !dwsPath.startsWith("$SCHEME://")) return null
        val after = dwsPath.substring("$SCHEME://".length)
        val slash = after.indexOf('/')
        if (slash <= 0) return null
        val scope = after.substring(0, slash)
        val sandbox = when (scope) {
            "usr" -> usrDir(accountKey, appId)
            "tmp" -> tmpDir(accountKey, appId)
            else -> return null
        }
        val segs = after.substring(slash + 1).split('/').filter { it.isNotEmpty() }
        if (segs.isEmpty()) return null
        if (segs.any { it == "." || it == ".." }) return null
        val joined = File(sandbox, segs.joinToString("/"))
        val canonical = joined.canonicalFile
        // The canonical check catches symlinks that resolve outside the sandbox, and the appended
        // separator keeps a sibling such as usr2 from matching the usr prefix.
        if (!canonical.path.startsWith(sandbox.canonicalPath + File.separator)) return null
        return canonical
    }

    /** 物理文件 → `dwsfile://(usr|tmp)/<rel>`；不在沙箱内 → null。 */
    @Throws(IOException::class)
    fun toDwsPath(accountKey: String, appId: String, file: File): String? {
        val canonical = file.canonicalPath
        // usr is tried before tmp, and the sandbox root itself never matches because the prefix
        // ends with a separator.
        for ((scope, sandbox) in listOf("usr" to usrDir(accountKey, appId), "tmp" to tmpDir(accountKey, appId))) {
            val prefix = sandbox.canonicalPath + File.separator
            if (canonical.startsWith(prefix)) {
                val rel = canonical.substring(prefix.length).replace(File.separatorChar, '/')
                return "$SCHEME://$scope/$rel"
            }
        }
        return null
    }

    /** 在 `tmp/` 下分配一份唯一临时文件路径；目录即时创建。 */
    fun newTempFile(accountKey: String, appId: String, extension: String): File {
        val tmp = tmpDir(accountKey, appId).apply { mkdirs() }
        val ext = extension.filter { it.isLetterOrDigit() }
        // The name comes from System.nanoTime and only the directory is created, not the file; the
        // extension keeps letters and digits, so ".jpg" becomes "jpg".
        return File(tmp, "${System.nanoTime()}" + (if (ext.isEmpty()) "" else ".$ext"))
    }

    companion object {
        const val SCHEME: String = "dwsfile"

        /** 登录用户 uid → accountKey（sha256 前 24 位）；未登录用常量 "anonymous"。 */
        fun accountKey(uid: String?): String =
            if (uid.isNullOrEmpty()) "anonymous"
            else sha256Hex(uid).substring(0, 24)

        /**
         * Different ids can share one directory; for example, a/b and a:b both become a_b.
         */
        fun safe(appId: String): String = appId.replace(Regex("[^A-Za-z0-9._-]"), "_")

        /** 整目录累计字节（含子目录）。 */
        fun sizeOf(dir: File): Long {
            // A missing path counts as 0, and a plain file yields its own length because
            // walkTopDown visits it.
            if (!dir.exists()) return 0
            return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }

        /** 读 / 生成稳定设备 ID，首次写盘，此后复用。 */
        fun loadOrCreateId(file: File): String {
            if (file.exists()) {
                val v = file.readText().trim()
                // A stored id shorter than 16 characters is replaced by a new one that overwrites
                // the file.
                if (v.length >= 16) return v
            }
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // Sixteen random bytes produce a 32-character lowercase hex id.
            val id = bytes.joinToString("") { "%02x".format(it) }
            // parentFile is null for a bare relative name, and then no directory is created.
            file.parentFile?.mkdirs()
            file.writeText(id)
            return id
        }
    }
}
