package com.obrerio.android.domain.distribution

import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.shared.sha256Hex
import com.obrerio.android.domain.spec.compareVersions

/** Validates the bootstrap manifest against the launched package, the host compatibility floor, and safe entry names. */
object BundleIntegrity {
    /** Verify a downloaded package's bytes hash to `manifest.packageSha256` — on mismatch throw a [PackageException] with code 1004. */
    fun verify(bytes: ByteArray, manifest: LaunchManifest) {
        val expected = manifest.packageSha256
        if (expected == null || sha256Hex(bytes) != expected) {
            throw PackageException(MiniAppStartResult.INTEGRITY_FAILED, "Package hash mismatch for ${manifest.appId} build ${manifest.buildNumber}.")
        }
    }

    /** Reject a build whose compatibility floor exceeds this shell. */
    fun checkHost(manifest: LaunchManifest, hostBuild: Int, hostVersion: String?) {
        if (manifest.minHostBuild > hostBuild) {
            throw PackageException(MiniAppStartResult.HOST_TOO_OLD, "This mini-app needs host build ${manifest.minHostBuild}; this is $hostBuild.")
        }
        val minVersion = manifest.minHostVersion
        if (minVersion.isNullOrEmpty() || hostVersion.isNullOrEmpty()) return
        if (compareVersions(hostVersion, minVersion) < 0) {
            throw PackageException(MiniAppStartResult.HOST_TOO_OLD, "This mini-app needs super-app version $minVersion; this is $hostVersion.")
        }
    }

    /** A package entry name safe to extract: no absolute path, drive designator, or `..` traversal. */
    fun isSafeEntryName(name: String): Boolean {
        val normalized = name.replace('\\', '/')
        if (normalized.startsWith("/") || ':' in normalized) return false
        return ".." !in normalized.split('/')
    }

    fun invalid(message: String): Nothing = throw PackageException(MiniAppStartResult.INTEGRITY_FAILED, message)
}
