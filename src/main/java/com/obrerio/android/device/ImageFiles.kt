/*
 * Turns image streams into files, either copying bytes verbatim or shrinking the image so its
 * longer side fits 1920 pixels, baking in EXIF rotation and re-encoding as JPEG, and also reports
 * rotation-aware dimensions. Sources are passed as stream factories because compression opens the
 * image three times, for bounds, pixels and EXIF.
 */
package com.obrerio.android.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.max

/** Copies, shrinks and measures image files. */
internal object ImageFiles {
    private const val MAX_SIDE = 1920
    private const val QUALITY = 85

    fun copy(source: () -> InputStream, target: File) {
        source().use { input ->
            FileOutputStream(target).use(input::copyTo)
        }
    }

    fun compress(source: () -> InputStream, target: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        source().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            copy(source, target) // not a decodable image; send bytes as-is
            return
        }
        var sample = 1
        // Doubles the power-of-two sample while halving again would still leave the longer side at
        // or above 1920; for example 4000x3000 gives sample 2, since 4000/4 = 1000 stops it,
        // decoding about 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        val sampled =
            source().use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return copy(source, target)
        val orientation = source().use { ExifInterface(it).rotationDegrees }
        // Finishes the fit exactly: a 2000 px side gives 1920/2000 = 0.96, while images already
        // within 1920 keep ratio 1 and are never upscaled.
        val ratio = minOf(1f, MAX_SIDE / max(sampled.width, sampled.height).toFloat())
        val matrix = Matrix().apply {
            postScale(ratio, ratio)
            postRotate(orientation.toFloat()) // keep EXIF orientation baked into pixels
        }
        val rotated = Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
        FileOutputStream(target).use { rotated.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        // createBitmap can return the input itself when the matrix changes nothing, so that bitmap
        // is recycled only once.
        if (rotated !== sampled) rotated.recycle()
        sampled.recycle()
    }

    /** Display size (rotation-aware) of an image file. */
    fun size(file: File): Pair<Int, Int> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val rotated =
            runCatching { ExifInterface(file.path).rotationDegrees % 180 != 0 }.getOrDefault(false)
        return if (rotated) bounds.outHeight to bounds.outWidth else bounds.outWidth to bounds.outHeight
    }
}
