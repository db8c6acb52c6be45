/*
 * Registers bridge handlers with the extension host for taking or picking images, choosing images
 * or documents, opening or sharing a local file with another app, and saving an image to the
 * album. Each handler reads and checks its call parameters, asks for the matching permission, and
 * gets DeviceDrivers fresh from the drivers lambda. The drivers write their output into temp files
 * created by the context, and those files go back to the page as DWS paths with their sizes. All
 * device work runs inside device, which turns IO failures and missing apps into bridge errors.
 */
package com.obrerio.android.device

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.webkit.MimeTypeMap
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.presentation.page.DwsExtension
import com.obrerio.android.presentation.page.DwsExtensionContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `files.*` — 拍照 / 选图 / 预览 / 分享 / 存相册。
 */
class FilesExtension(
    private val drivers: () -> DeviceDrivers,
    private val sourceLabels: () -> List<String>,
) : DwsExtension {

    override val name: String = "dws.device.files"

    override fun install(context: DwsExtensionContext) {
        context.host.register("files.pick") { call ->
            val count = (call.optInt("count") ?: 9).coerceIn(1, 9)
            @Suppress("UNCHECKED_CAST")
            val sources = (call.params["sources"] as? List<Any?>
                ?: listOf("album", "camera")).map { it.toString() }.toSet()
            // An empty list, or any entry other than album or camera, is rejected before any UI is
            // shown.
            if (sources.isEmpty() || sources.any { it != "album" && it != "camera" }) {
                throw DwsBridgeException.invalid("sources must be album and/or camera.")
            }
            // When both sources are allowed, the user chooses from the first two labels: index 0
            // means camera and 1 means album. A dismissed sheet or any other index cancels. With a
            // single source, the camera is used only if that source is camera.
            val useCamera = if (sources.size == 2) {
                when (context.ui.actionSheet(sourceLabels().take(2), title = null)) {
                    0 -> true
                    1 -> false
                    else -> throw DwsBridgeException.cancelled()
                }
            } else sources.contains("camera")
            // The permission is requested before any driver work, so a refusal stops the call
            // here.
            context.requirePermission(if (useCamera) "camera" else "album")
            val d = drivers()
            val files = device {
                // compress defaults to true. The driver gets its output files through the lambda,
                // which creates temp files via the context.
                d.pickImages(useCamera, count, call.optBool("compress") ?: true) {
                    context.newTempFile(it)
                }
            }
            // An empty pick is reported as a cancellation rather than an empty list.
            if (files.isEmpty()) throw DwsBridgeException.cancelled("No image was picked.")
            mapOf(
                "files" to files.map { file ->
                    val size = d.imageSize(file)
                    mapOf(
                        "path" to context.toDwsPath(file),
                        "sizeBytes" to file.length(),
                        "width" to size?.first,
                        "height" to size?.second,
                    )
                },
            )
        }

        context.host.register("files.choose") { call ->
            val count = (call.optInt("count") ?: 9).coerceIn(1, 9)
            val type = call.optString("type") ?: "all"
            val labels = sourceLabels()
            // image shows only the first two labels, so the choice is 0 or 1. file skips the sheet
            // and uses index 2. all shows every label. A null result from the sheet cancels.
            val choice = when (type) {
                "image" -> context.ui.actionSheet(labels.take(2), title = null)
                "file" -> 2
                "all" -> context.ui.actionSheet(labels, title = null)
                else -> throw DwsBridgeException.invalid("type must be all, image or file.")
            } ?: throw DwsBridgeException.cancelled()

            // Label order is assumed to be camera, album, file. Any further index cancels.
            val result: List<Map<String, Any?>> = when (choice) {
                0, 1 -> {
                    val d = drivers()
                    val useCamera = choice == 0
                    context.requirePermission(if (useCamera) "camera" else "album")
                    device {
                        d.pickImages(
                            useCamera, count, call.optBool("compress") ?: true
                        ) { context.newTempFile(it) }
                    }.map { file ->
                        mapOf(
                            "path" to context.toDwsPath(file),
                            "name" to file.name,
                            "sizeBytes" to file.length(),
                            "type" to "image",
                        )
                    }
                }
                // Documents need no permission request, unlike the image branches.
                2 -> {
                    val d = drivers()
                    // 按扩展名限定可选的 MIME 类型；一个也识别不出时不作限制
                    @Suppress("UNCHECKED_CAST")
                    val mimes = ((call.params["extensions"] as? List<Any?>) ?: emptyList<Any>())
                        .mapNotNull { ext ->
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(ext.toString().lowercase())
                        }
                        .ifEmpty { listOf("*/*") }
                    // Extensions are lowercased before lookup, so PDF is looked up as pdf; unknown
                    // extensions are dropped.
                    device {
                        d.pickDocuments(count, mimes.toTypedArray()) {
                            context.newTempFile(it)
                        }
                    }.map { document ->
                        mapOf(
                            "path" to context.toDwsPath(document.file),
                            "name" to document.name,
                            "sizeBytes" to document.file.length(),
                            "type" to "file",
                        )
                    }
                }
                else -> throw DwsBridgeException.cancelled()
            }
            // An empty list from either branch is reported as a cancellation.
            if (result.isEmpty()) throw DwsBridgeException.cancelled("Nothing was chosen.")
            mapOf("files" to result)
        }

        // The path must resolve to an existing regular file; a missing path or a directory is
        // invalid.
        context.host.register("files.openDocument") { call ->
            val file = context.toAbsolute(call.string("filePath"))
                ?.takeIf { it.isFile }
                ?: throw DwsBridgeException.invalid("filePath does not exist.")
            val fileType = (call.optString("fileType") ?: file.extension)
                .lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType)
                ?: "*/*"
            // Starting another app needs an activity that is currently on screen.
            val activity = context.activity
                ?: throw DwsBridgeException(
                    "ERR_INTERNAL", "The page is not on screen."
                )
            // A blank fileName falls back to the real file name.
            val originalName = call.optString("fileName")?.ifBlank { null } ?: file.name
            device {
                val uri = withContext(Dispatchers.IO) {
                    // The copy runs on the IO dispatcher, while startActivity runs on Main.
                    DwsFileProvider.shareCopy(activity, file, originalName, fileType)
                }
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If no app handles the intent, device maps the ActivityNotFoundException to
                // ERR_UNIMPLEMENTED.
                withContext(Dispatchers.Main) { activity.startActivity(intent) }
            }
            // The page receives no payload on success.
            null
        }

        context.host.register("files.share") { call ->
            val file = context.toAbsolute(call.string("filePath"))
                ?.takeIf { it.isFile }
                ?: throw DwsBridgeException.invalid("filePath does not exist.")
            val fileType = (call.optString("fileType") ?: file.extension)
                .lowercase()
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType)
                ?: "*/*"
            val activity = context.activity
                ?: throw DwsBridgeException(
                    "ERR_INTERNAL", "The page is not on screen."
                )
            // The share name is used both for the copied file and as the clip label.
            val shareName = call.optString("fileName")?.ifBlank { null } ?: file.name
            device {
                val uri = withContext(Dispatchers.IO) {
                    DwsFileProvider.shareCopy(activity, file, shareName, fileType)
                }
                val intent = Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // 同一条 uri 也放进 clipData，读权随之授予接收方。
                intent.clipData = ClipData.newRawUri(shareName, uri)
                withContext(Dispatchers.Main) {
                    // The chooser shows a null title if the page sends none.
                    activity.startActivity(Intent.createChooser(intent, call.optString("title")))
                }
            }
            null
        }

        context.host.register("files.saveToAlbum") { call ->
            val file = context.toAbsolute(call.string("filePath"))
                ?.takeIf { it.isFile }
                ?: throw DwsBridgeException.invalid("filePath does not exist.")
            // Saving asks for the album permission before the driver writes anything.
            context.requirePermission("album")
            device { drivers().saveImageToAlbum(file) }
            null
        }
    }
}

/** Runs [block], turning IO failures and missing activities into bridge errors. */
internal suspend fun <T> device(block: suspend () -> T): T =
    try {
        // Other exceptions pass through unchanged, including bridge errors thrown inside block,
        // such as a cancellation.
        block()
    } catch (e: IOException) {
        // An IOException with no message is reported as "Device error."
        throw DwsBridgeException("ERR_INTERNAL", e.message ?: "Device error.")
    } catch (e: ActivityNotFoundException) {
        throw DwsBridgeException("ERR_UNIMPLEMENTED", "No app on this device can do that.")
    }
