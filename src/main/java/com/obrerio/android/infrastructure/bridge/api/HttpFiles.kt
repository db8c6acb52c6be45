package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.http.HttpResponse
import com.obrerio.android.infrastructure.http.InsecureTls
import com.obrerio.android.infrastructure.http.UrlConnectionTransport
import com.obrerio.android.infrastructure.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Base64
import java.util.UUID

/**
 * Native file transfer (download / upload) for the bridge `http` namespace.
 *
 * Downloaded bytes are streamed straight to a file and capped at {@link MAX_DOWNLOAD_BYTES}.
 * {@link call} runs a blocking op on `Dispatchers.IO` so a large body never touches the UI thread.
 */
object HttpFiles {
  /** Hard cap on a downloaded body. */
  const val MAX_DOWNLOAD_BYTES = 50L * 1024 * 1024

  /** Hard cap on a buffered response body. */
  const val MAX_RESPONSE_BYTES = 10L * 1024 * 1024

  /** A streamed download's outcome: the HTTP status, the byte count, and any server hints. */
  data class Downloaded(
    val status: Int,
    val size: Long,
    val contentType: String?,
    val contentDisposition: String?,
  )

  /** One file part of a multipart upload. */
  data class UploadPart(
    val name: String,
    val file: File,
    val fileName: String = file.name,
  )

  /** Streams {@code url} into {@code file} (never buffering the body in memory). */
  fun download(
    url: String,
    headers: Map<String, String>,
    file: File,
    insecureTls: Boolean = false,
    onProgress: ((Long, Long) -> Unit)? = null,
  ): Downloaded {
    val conn = open(url, headers, insecureTls)
    try {
      val status = conn.responseCode
      val total = conn.contentLengthLong
      var bytes = 0L
      try {
        val input = if (status >= 400) conn.errorStream else conn.inputStream
        input?.use { stream ->
          FileOutputStream(file).use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = stream.read(buffer)
              if (read < 0) break
              bytes += read
              if (bytes > MAX_DOWNLOAD_BYTES) {
                throw IOException("Download exceeds $MAX_DOWNLOAD_BYTES bytes.")
              }
              out.write(buffer, 0, read)
              onProgress?.invoke(bytes, total)
            }
          }
        }
      } catch (error: IOException) {
        file.delete()
        throw error
      }
      return Downloaded(
        status = status,
        size = bytes,
        contentType = conn.contentType,
        contentDisposition = conn.getHeaderField("Content-Disposition"),
      )
    } finally {
      conn.disconnect()
    }
  }

  /**
   * Picks a file extension for a downloaded body: the server `Content-Disposition` filename, then a
   * sniffed leading-byte signature (images / PDF), then the MIME type. Extensions are for display / open-with only —
   * never a security boundary.
   */
  fun extensionOf(file: File, d: Downloaded): String {
    val fromDisposition =
      d.contentDisposition?.let { DISPOSITION_NAME.find(it)?.groupValues?.get(1) }
        ?.substringAfterLast('.', "")
        ?.takeIf { it.isNotEmpty() }
    if (fromDisposition != null) return fromDisposition.lowercase()
    val header = ByteArray(12)
    val read = runCatching { file.inputStream().use { it.read(header) } }.getOrDefault(0)
    val fromBytes =
      when {
        header.matches(read, 0xFF, 0xD8, 0xFF) -> "jpg"
        header.matches(read, 0x89, 0x50, 0x4E, 0x47) -> "png"
        header.matches(read, 0x47, 0x49, 0x46, 0x38) -> "gif"
        header.matches(read, 0x52, 0x49, 0x46, 0x46) && // WEBP — RIFF container + marker at [8,12)
          read >= 12 && String(header, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
        header.matches(read, 0x42, 0x4D) -> "bmp"
        header.matches(read, 0x25, 0x50, 0x44, 0x46) -> "pdf"
        else -> null
      }
    if (fromBytes != null) return fromBytes
    val mime = d.contentType?.substringBefore(';')?.trim()?.lowercase()
    return MIME_EXTENSIONS[mime].orEmpty()
  }

  /** True when {@code size} >= {@code sig.size} and the leading bytes equal {@code sig}. */
  private fun ByteArray.matches(size: Int, vararg sig: Int): Boolean =
    size >= sig.size && sig.indices.all { this[it] == sig[it].toByte() }

  private val DISPOSITION_NAME =
    Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)", RegexOption.IGNORE_CASE)

  /** MIME → extension for the common doc / image types; the display hint, never trusted. */
  private val MIME_EXTENSIONS =
    mapOf(
      "image/jpeg" to "jpg",
      "image/png" to "png",
      "image/gif" to "gif",
      "image/webp" to "webp",
      "image/bmp" to "bmp",
      "image/heic" to "heic",
      "application/pdf" to "pdf",
      "application/msword" to "doc",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
      "application/vnd.ms-excel" to "xls",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
      "application/vnd.ms-powerpoint" to "ppt",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
      "application/zip" to "zip",
      "application/x-rar-compressed" to "rar",
      "text/plain" to "txt",
      "text/csv" to "csv",
      "video/mp4" to "mp4",
      "audio/mpeg" to "mp3",
    )

  /** Uploads {@code file} as the {@code name} multipart field, with string {@code fields}. */
  fun upload(
    url: String,
    headers: Map<String, String>,
    fields: Map<String, String>,
    name: String,
    file: File,
    insecureTls: Boolean = false,
  ): HttpResponse = upload(url, headers, fields, listOf(UploadPart(name, file)), insecureTls)

  /** Uploads all parts in one multipart/form-data body. */
  fun upload(
    url: String,
    headers: Map<String, String>,
    fields: Map<String, String>,
    files: List<UploadPart>,
    insecureTls: Boolean = false,
  ): HttpResponse {
    val boundary = "----dws${UUID.randomUUID().toString().replace("-", "")}"
    val conn = open(url, headers, insecureTls)
    try {
      conn.requestMethod = "POST"
      conn.doOutput = true
      conn.setRequestProperty("content-type", "multipart/form-data; boundary=$boundary")
      conn.setChunkedStreamingMode(64 * 1024)
      conn.outputStream.use { out ->
        for ((key, value) in fields) {
          out.writeLine("--$boundary")
          out.writeLine("Content-Disposition: form-data; name=\"${key.replace(Regex("[\"\\r\\n]"), "")}\"")
          out.writeLine("")
          out.writeLine(value)
        }
        for (part in files) {
        out.writeLine("--$boundary")
        val filename = part.fileName.replace(Regex("[\"\\r\\n]"), "_")
        out.writeLine(
          "Content-Disposition: form-data; name=\"${part.name.replace(Regex("[\"\\r\\n]"), "")}\"; " +
            "filename=\"$filename\"",
        )
        out.writeLine("Content-Type: application/octet-stream")
        out.writeLine("")
        part.file.inputStream().use { it.copyTo(out) }
        out.writeLine("")
        }
        out.writeLine("--$boundary--")
      }
      val status = conn.responseCode
      val input = if (status >= 400) conn.errorStream else conn.inputStream
      val body =
        input?.use { UrlConnectionTransport.readBounded(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
      val outHeaders = LinkedHashMap<String, String>()
      for ((key, values) in conn.headerFields) {
        if (key != null) outHeaders[key.lowercase()] = values.joinToString(",")
      }
      return HttpResponse(status = status, headers = outHeaders, body = body)
    } finally {
      conn.disconnect()
    }
  }

  private fun OutputStream.writeLine(line: String) {
    write("$line\r\n".toByteArray(Charsets.UTF_8))
  }

  /** Lowercased headers minus the request framing headers (`Host` / `Cookie` / …). */
  fun filteredHeaders(raw: Any?): MutableMap<String, String> {
    val out = LinkedHashMap<String, String>()
    val map = raw as? Map<*, *> ?: return out
    for ((key, v) in map) {
      val name = key.toString().lowercase()
      if (name in DROPPED_HEADERS) continue
      out[name] = v.toString()
    }
    return out
  }

  fun decodeBody(res: HttpResponse, responseType: String?): Any? =
    when (responseType) {
      "text" -> res.text
      "json" ->
        try {
          Json.parse(res.text)
        } catch (_: IllegalArgumentException) {
          throw DwsBridgeException("ERR_INTERNAL", "The response is not JSON.")
        }
      "base64" -> Base64.getEncoder().encodeToString(res.body)
      else -> {
        val text = res.text
        val contentType = res.headers["content-type"] ?: ""
        if (contentType.contains("json") && text.isNotEmpty()) {
          runCatching { Json.parse(text) }.getOrElse { text }
        } else {
          text
        }
      }
    }

  /** Runs a blocking op on the IO dispatcher, mapping transport failures to a bridge error. */
  suspend fun <T> call(block: () -> T): T =
    withContext(Dispatchers.IO) {
      try {
        block()
      } catch (error: SocketTimeoutException) {
        throw DwsBridgeException("ERR_INTERNAL", "Request timed out.")
      } catch (error: IOException) {
        throw DwsBridgeException("ERR_INTERNAL", "Request failed: ${error.message}")
      }
    }

  private fun open(url: String, headers: Map<String, String>, insecureTls: Boolean): HttpURLConnection {
    val conn = URI(url).toURL().openConnection() as HttpURLConnection
    if (insecureTls) InsecureTls.apply(conn)
    conn.instanceFollowRedirects = false
    conn.connectTimeout = 20_000
    conn.readTimeout = 60_000
    for ((k, v) in headers) conn.setRequestProperty(k, v)
    return conn
  }

  /** Host-supplied framing / identity headers the native transport must not forward. */
  private val DROPPED_HEADERS =
    setOf("host", "cookie", "content-length", "connection", "referer")
}
