/*
 * Exercises the file-backed bundle store, the key-value store and the sandbox path mapping, all
 * inside a TemporaryFolder that JUnit removes after each test. `zip` builds an in-memory archive
 * from name/text pairs and `manifest` describes those bytes with their SHA-256, so a test can
 * install a package and break one check at a time. Installed builds land in numbered folders under
 * packagesOf(appId)/0, and every rejected package raises PackageException with code 1004.
 */
package com.obrerio.android.infrastructure

import com.obrerio.android.application.port.StorageQuotaExceeded
import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.PackageException
import com.obrerio.android.domain.shared.sha256Hex
import com.obrerio.android.infrastructure.storage.DwsPaths
import com.obrerio.android.infrastructure.storage.FileBundleStore
import com.obrerio.android.infrastructure.storage.FileKeyValueStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.rules.TemporaryFolder

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * `use` closes the ZipOutputStream, which finishes the archive before toByteArray reads the
     * buffer.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /**
     * `sha` defaults to the real checksum; passing another value or null drives the verification
     * failure.
     */
    private fun manifest(bytes: ByteArray, build: Int = 1, sha: String? = sha256Hex(bytes)) =
        LaunchManifest("demo.app", "Demo", "1.0.$build", build, 0, packageSha256 = sha)

    @Test
    fun installsVerifiedPackagesAndKeepsTheTwoNewestBuilds() = runBlocking {
        val paths = DwsPaths(tmp.root)
        val store = FileBundleStore(paths)
        // Builds 1, 2 and 3 are installed in order; after the third, only folders 2 and 3 remain.
        for (build in 1..3) {
            val bytes = zip("index.html" to "<p>$build</p>", "app.json" to """{"pages":["index","b"]}""")
            store.install(bytes, manifest(bytes, build))
        }
        val got = store.installed("demo.app", 0)!!
        assertEquals(3, got.manifest.buildNumber)
        assertEquals(listOf("index", "b"), got.config.pages)
        assertEquals(setOf("2", "3"), File(paths.packagesOf("demo.app"), "0").list()!!.toSet())
        // A lower build installed under two higher ones (a rollback) is not pruned away.
        val older = zip("index.html" to "<p>1</p>")
        // install returns the bundle it installed, here build 1 even though 2 and 3 are newer.
        assertEquals(1, store.install(older, manifest(older, 1)).manifest.buildNumber)
        // With both nulls, nothing of demo.app is found afterwards.
        store.delete("demo.app", null, null)
        assertNull(store.installed("demo.app", 0))
    }

    @Test
    fun refusesBadPackages() {
        val store = FileBundleStore(DwsPaths(tmp.root))
        // Returns the code of the PackageException that install must throw; runBlocking is needed
        // because the assertThrows lambda cannot suspend.
        fun code(bytes: ByteArray, sha: String? = sha256Hex(bytes)) =
            assertThrows(PackageException::class.java) { runBlocking { store.install(bytes, manifest(bytes, sha = sha)) } }.code
        val good = zip("index.html" to "x")
        // The checksum does not match the bytes.
        assertEquals(1004, code(good, sha = sha256Hex("other")))
        // A manifest with no checksum is refused as well.
        assertEquals(1004, code(good, sha = null))
        // An entry whose name climbs out with "../" is refused, and the next line checks that
        // nothing was written above the app folder.
        assertEquals(1004, code(zip("index.html" to "x", "../escape.txt" to "x")))
        assertFalse(File(tmp.root, "pkg/demo.app/0/escape.txt").exists())
        // An archive with no index.html is refused.
        assertEquals(1004, code(zip("other.html" to "x")))
        // The app.json is cut short (its closing brace is missing), so it cannot be parsed.
        assertEquals(1004, code(zip("index.html" to "x", "app.json" to "{\"pages\":[]")))
        // Bytes that are not a zip archive at all.
        assertEquals(1004, code("not a zip".toByteArray()))
    }

    @Test
    fun keyValueStoreKeepsItsQuotaAndPersists() = runBlocking {
        val file = File(tmp.root, "store.json")
        val store = FileKeyValueStore(file, limitBytes = 64)
        store.set("a", mapOf("n" to 1, "l" to listOf(true)))
        // Adding 64 more characters would push the store past its 64-byte limit, so the write is
        // refused.
        assertThrows(StorageQuotaExceeded::class.java) { runBlocking { store.set("b", "x".repeat(64)) } }
        // A second store on the same file shows that "a" was persisted and the refused "b" was
        // not.
        val again = FileKeyValueStore(file, limitBytes = 64)
        assertEquals(mapOf("n" to 1, "l" to listOf(true)), again.get("a"))
        assertEquals(listOf("a"), again.info().first)
        again.clear()
        assertEquals(2L, again.info().second)
    }

    @Test
    fun sandboxPathsStayInsideTheApp() {
        val paths = DwsPaths(tmp.root)
        val f = paths.toAbsolute("anonymous", "demo.app", "dwsfile://usr/a/b.txt")!!
        // canonicalPath is used on the expected side so that a symlinked temp folder does not
        // break the prefix check.
        assertTrue(f.path.startsWith(paths.usrDir("anonymous", "demo.app").canonicalPath))
        // The mapping round-trips: the absolute file converts back to the same dwsfile URL.
        assertEquals("dwsfile://usr/a/b.txt", paths.toDwsPath("anonymous", "demo.app", f))
        // The cases are a parent escape, a root other than usr, an empty name after usr/, a file:
        // URL and a backslash separator, and each must map to null.
        for (bad in listOf("dwsfile://usr/../x", "dwsfile://etc/x", "dwsfile://usr/", "file:///etc/passwd", "dwsfile://usr\\x"))
            assertNull(bad, paths.toAbsolute("anonymous", "demo.app", bad))
        // The account key for "user-1" is 24 characters long.
        assertEquals(24, DwsPaths.accountKey("user-1").length)
    }
}
