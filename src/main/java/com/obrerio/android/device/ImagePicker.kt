/*
 * Gets image URIs from the system photo picker or the camera, then on the IO dispatcher writes
 * each one into a caller-supplied file, either compressed to JPEG or copied byte for byte. Each
 * activity launch goes through DwsResultActivity on the tracked current activity, or on the
 * context if there is none. Cleanup in finally runs whether writing succeeds or throws: it deletes
 * camera shots and calls releaseReadable on picked URIs.
 */
package com.obrerio.android.device

import android.content.Context
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.result.DwsResultActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks (gallery) or captures (camera) images and copies them into new files. */
internal class ImagePicker(
    private val context: Context,
    private val tracker: ActivityTracker,
) {
    suspend fun pick(
        camera: Boolean,
        count: Int,
        compress: Boolean,
        newFile: (extension: String) -> File,
    ): List<File> {
        // The camera yields at most one URI, and cancelling either flow gives an empty list, so
        // the result is empty too.
        val uris = if (camera) takePhoto() else choose(count)

        return withContext(Dispatchers.IO) {
            try {
                uris.take(count).map { uri ->
                    // compress output is always JPEG; copy keeps the source format
                    val file = newFile(if (compress) "jpg" else extensionOf(uri))
                    // This is a factory rather than one stream because compression opens the URI
                    // up to three times.
                    val openSource = {
                        context.contentResolver.openInputStream(uri)
                            ?: throw IOException("Cannot read the picked image.")
                    }
                    if (compress) ImageFiles.compress(openSource, file) else ImageFiles.copy(openSource, file)
                    file
                }
            } finally {
                if (camera) {
                    // camera shots are temporary files
                    uris.forEach { it.path?.let { path -> File(path).delete() } }
                } else {
                    uris.forEach { DwsResultActivity.releaseReadable(context, it) }
                }
            }
        }
    }

    private suspend fun choose(count: Int): List<Uri> {
        val host = tracker.current ?: context
        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        // PickMultipleVisualMedia needs a limit above one, so a count of 0 or 1 uses the single
        // picker, and its null on cancel becomes an empty list.
        return if (count <= 1) {
            listOfNotNull(
                DwsResultActivity.run(host, ActivityResultContracts.PickVisualMedia(), request),
            )
        } else {
            DwsResultActivity.run(
                host,
                ActivityResultContracts.PickMultipleVisualMedia(count),
                request,
            ).orEmpty()
        }
    }

    private suspend fun takePhoto(): List<Uri> {
        val (file, uri) = DwsFileProvider.newCameraFile(context)
        val host = tracker.current ?: context
        val saved = DwsResultActivity.run(host, ActivityResultContracts.TakePicture(), uri)
        return if (saved == true && file.length() != 0L) listOf(Uri.fromFile(file)) else {
            file.delete()
            emptyList()
        }
    }

    /**
     * A null or unlisted MIME type falls back to jpg.
     */
    private fun extensionOf(uri: Uri) =
        when (context.contentResolver.getType(uri)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/heic", "image/heif" -> "heic"
            else -> "jpg"
        }
}
