package com.obrerio.android.device

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

/**
 * App-specific [FileProvider] with a namespaced authority.
 */
class DwsFileProvider : FileProvider() {
  companion object {
    /** How long a shared copy is kept before it is reaped. */
    private const val OPEN_KEEP_MS = 24 * 60 * 60_000L

    fun authority(context: Context) = "${context.packageName}.dws.fileprovider"

    /** A fresh camera output file under `cache/dws-camera/` plus its content URI. */
    fun newCameraFile(context: Context): Pair<File, Uri> {
      val dir = File(context.cacheDir, "dws-camera").also { it.mkdirs() }
      // The nanoTime name keeps successive camera files distinct.
      val file = File(dir, "${System.nanoTime()}.jpg")
      return file to getUriForFile(context, authority(context), file)
    }

    /**
     * Copy [file] to `cache/dws-open/<unique>/<name with .ext>` and return its content URI.
     * A unique folder means two copies never collide. Stale entries are reaped first.
     */
    fun shareCopy(context: Context, file: File, name: String, extension: String): Uri {
      val dir = File(context.cacheDir, "dws-open").also { it.mkdirs() }
      // Reap per-open folders older than a day so the cache doesn't grow forever.
      val now = System.currentTimeMillis()
      // Age is each folder's lastModified; if listing fails, nothing is reaped.
      dir.listFiles()?.forEach { if (now - it.lastModified() > OPEN_KEEP_MS) it.deleteRecursively() }
      // Path separators and other characters invalid in file names become "_", so "a/b.pdf" gives
      // "a_b.pdf"; a blank result becomes "file".
      val safe = name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").trim().ifEmpty { "file" }
      // Only the name is lowercased, so extension must be lowercase for an existing suffix to
      // match.
      val named = if (safe.lowercase().endsWith(".$extension")) safe else "$safe.$extension"
      val unique = File(dir, System.nanoTime().toString()).also { it.mkdirs() }
      val dest = File(unique, named)
      file.copyTo(dest, overwrite = true)
      return getUriForFile(context, authority(context), dest)
    }
  }
}
