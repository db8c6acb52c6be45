/*
 * Opens the system document picker, single or multiple depending on count, and copies each chosen
 * document into a file from newFile on the IO dispatcher. The extension is taken from the
 * provider's display name, and each document comes back as a PickedDocument with its copy and that
 * name.
 */
package com.obrerio.android.device

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.result.contract.ActivityResultContracts

import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.result.DwsResultActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks documents with the system file picker (SAF) and copies them into files from [newFile]. */
internal class DocumentPicker(internal val context: Context, private val tracker: ActivityTracker) {

  suspend fun pick(count: Int, mimeTypes: Array<String>, newFile: (String) -> File): List<PickedDocument> {
    val host = tracker.current ?: context
    // A count of 1 or less opens the single picker. Cancelling either picker yields an empty list.
    val uris: List<Uri> =
      if (count <= 1) DwsResultActivity.run(host, ActivityResultContracts.OpenDocument(), mimeTypes)?.let { listOf(it) }.orEmpty()
      else DwsResultActivity.run(host, ActivityResultContracts.OpenMultipleDocuments(), mimeTypes).orEmpty()

    return withContext(Dispatchers.IO) {
      // The multiple picker may return more documents than count, so take keeps only the first
      // count of them.
      uris.take(count).map { uri ->
        val displayName = displayName(uri) ?: "file"
        // The extension is the text after the last dot: "report.pdf" gives "pdf", while the
        // fallback "file" gives "".
        val dest = newFile(displayName.substringAfterLast('.', ""))
        // If one stream can't be opened, the whole pick fails, and any documents already copied
        // stay on disk.
        val input = context.contentResolver.openInputStream(uri)
          ?: throw IOException("Cannot read the picked file.")
        input.use { stream -> FileOutputStream(dest).use { stream.copyTo(it) } }
        PickedDocument(dest, displayName)
      }
    }
  }

  /**
   * Returns null when the provider gives no cursor or no rows.
   */
  private fun displayName(uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
}
