package com.obrerio.android.device

import java.io.File

/**
 * The device features behind the device extensions: location, code scanning, image and
 * document picking and saving images to the album.
 */
interface DeviceDrivers {
  fun locationServiceEnabled(): Boolean

  /**
   * Suspends for a single fix; for a stream use watchLocation and call the returned function to
   * stop it.
   */
  suspend fun currentLocation(highAccuracy: Boolean): LocationFix

  /** Stream location fixes. Returns an unsubscribe fn. */
  fun watchLocation(highAccuracy: Boolean, onFix: (LocationFix) -> Unit): () -> Unit

  suspend fun scan(): ScanResult?

  /** @param camera `true` to use the camera, `false` to pick from the gallery. */
  suspend fun pickImages(camera: Boolean, count: Int, compress: Boolean, newFile: (String) -> File): List<File>

  /** Pick documents with the system file picker; picks nothing by default. */
  suspend fun pickDocuments(count: Int, mimeTypes: Array<String>, newFile: (String) -> File): List<PickedDocument> = emptyList()

  suspend fun saveImageToAlbum(file: File)

  /** `(width, height)` of an image on disk, or `null` if unreadable. */
  fun imageSize(file: File): Pair<Int, Int>?
}
