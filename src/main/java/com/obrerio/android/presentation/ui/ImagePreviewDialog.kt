/*
 * Shows a list of image sources full screen, one at a time, where a source is either an https URL
 * or a local file path. Each position is loaded once into a deferred kept in a map. show() renders
 * the current entry, starts loads for its two neighbours and cancels loads more than two steps
 * away. Downloads go through a disk cache named by the SHA-256 of the URL, and oversized bitmaps
 * are downsampled while decoding. The raw bytes kept beside each bitmap feed the share action, and
 * every load runs in one main-thread scope that is cancelled when the dialog is dismissed.
 */
package com.obrerio.android.presentation.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.obrerio.android.R
import com.obrerio.android.device.DwsFileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Full-screen image viewer: swipes between the sources and can share the current image. */
internal class ImagePreviewDialog(
    activity: Activity,
    private val sources: List<String>,
    initial: Int,
    private val texts: Texts,
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Either field can be null on its own: bytes are null when reading or downloading fails, and
     * bitmap is null when bytes exist but cannot be decoded, which still leaves sharing available.
     */
    private class Image(val bitmap: Bitmap?, val bytes: ByteArray?)

    /**
     * SupervisorJob keeps one failed child from cancelling the other loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds one load per position, so returning to a nearby image reuses its result; it is only
     * read and written on the main thread.
     */
    private val loads = HashMap<Int, Deferred<Image>>()
    private val cacheDir = File(activity.cacheDir, "dws-preview")

    /**
     * Needs a non-empty source list, because with none the range 0..-1 makes coerceIn throw. An
     * initial of 7 with three sources is clamped to 2.
     */
    private var index: Int = initial.coerceIn(0, sources.size - 1)

    private val density = activity.resources.displayMetrics.density

    private val image = ZoomImageView(activity)
    private val spinner = ProgressBar(activity).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
    }
    private val failed = TextView(activity).apply {
        text = texts.imageLoadFailed
        setTextColor(0xFFCCCCCC.toInt())
        textSize = 15f
        gravity = Gravity.CENTER
    }
    private val counter = TextView(activity).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER_VERTICAL
    }
    private val share = iconButton(activity, R.drawable.ic_dws_share, texts.shareLabel) { share() }
    private val bar = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), dp(8), dp(4), dp(8))
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x99000000.toInt(), Color.TRANSPARENT),
        )
        addView(iconButton(activity, R.drawable.ic_dws_back, texts.backLabel) { dismiss() }, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(counter, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(4) })
        addView(share, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    /** Set while the chooser is open; cleared when the dialog gets the focus back. */
    private var sharing = false

    init {
        // A tap toggles the top bar between visible and gone.
        image.onTap = { bar.visibility = if (bar.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        // Swipes past either end clamp back to the current index and are ignored, so a delta of 1
        // on the last image does nothing.
        image.onSwipe = { delta ->
            val next = (index + delta).coerceIn(0, sources.size - 1)
            if (next != index) show(next)
        }
        setContentView(
            FrameLayout(activity).apply {
                setBackgroundColor(Color.BLACK)
                addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(spinner, FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
                addView(failed, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            },
        )
        // Cancelling the scope stops every pending load and every coroutine waiting on one.
        setOnDismissListener { scope.cancel() }
        // Entries older than seven days are removed before the first load can read the cache.
        cleanCache(cacheDir)
        show(index)
    }

    /**
     * Truncates to whole pixels, so 48 at density 2.75 gives 132.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private fun show(position: Int) {
        index = position
        // Position 0 of three sources reads "1 / 3", and a single image shows no counter.
        counter.text = if (sources.size > 1) "${position + 1} / ${sources.size}" else ""
        val current = load(position)
        // A finished load renders at once, with no spinner flash.
        if (current.isCompleted) {
            render(current.getCompletedOrNull(), loading = false)
        } else {
            render(null, loading = true)
            scope.launch {
                val loaded = current.await()
                // The index check drops a result that arrives after a swipe elsewhere. If pruning
                // cancelled this deferred, await throws and the coroutine simply ends.
                if (index == position) render(loaded, loading = false)
            }
        }
        // Preload the neighbours so that the next swipe finds them ready.
        if (position + 1 < sources.size) load(position + 1)
        if (position - 1 >= 0) load(position - 1)
        // Showing 5 keeps loads for 3 to 7 and cancels the rest, so at most five entries stay in
        // the map.
        loads.keys.filter { abs(it - position) > KEEP }.forEach { loads.remove(it)?.cancel() }
    }

    private fun render(loaded: Image?, loading: Boolean) {
        image.setImageBitmap(loaded?.bitmap)
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        // The failure text appears only after loading ends without a bitmap.
        failed.visibility = if (!loading && loaded?.bitmap == null) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the button's slot, so the counter's width does not
        // change.
        share.visibility = if (loaded?.bytes == null) View.INVISIBLE else View.VISIBLE
    }

    /**
     * getOrPut starts at most one load per position until that entry is pruned. The deferred never
     * fails, because loadImage catches its own errors.
     */
    private fun load(position: Int): Deferred<Image> = loads.getOrPut(position) {
        scope.async(Dispatchers.IO) { loadImage(sources[position], cacheDir) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back when the chooser closes, and that re-enables sharing.
        if (hasFocus) sharing = false
    }

    private fun share() {
        // Does nothing while the current image is still loading or has no bytes.
        val loaded = loads[index]?.getCompletedOrNull() ?: return
        val bytes = loaded.bytes ?: return
        // Stops a second tap from opening another chooser while the first is starting.
        if (sharing) return
        sharing = true
        try {
            val extension = extensionOf(bytes)
            // Temporary file, deleted once the provider has made its copy.
            val temp = File(context.cacheDir, "dws-share-${System.nanoTime()}").apply { writeBytes(bytes) }
            val uri = try {
                DwsFileProvider.shareCopy(context, temp, "image-${index + 1}", extension)
            } finally {
                temp.delete()
            }
            val intent = Intent(Intent.ACTION_SEND)
                .setType(if (extension == "jpg") "image/jpeg" else "image/$extension")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clip data lets the read grant reach the app picked in the
            // chooser.
            intent.clipData = ClipData.newRawUri(null, uri)
            context.startActivity(Intent.createChooser(intent, texts.shareLabel))
        } catch (error: Throwable) {
            // Any failure, from the file write, the provider or the chooser, clears the flag so
            // the button works again.
            sharing = false
            Log.w(TAG, "Cannot share the image", error)
        }
    }

    private fun iconButton(context: Context, icon: Int, label: String, onClick: () -> Unit) =
        ImageButton(context).apply {
            setImageResource(icon)
            setColorFilter(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = label
            setOnClickListener { onClick() }
        }

    companion object {
        /** How far from the shown index loaded images are kept. */
        private const val KEEP = 2
        private const val TIMEOUT_MS = 20_000
        private const val TAG = "DwsPreview"

        /** Larger images are downsampled until their longest side fits. */
        private const val MAX_SIDE = 4096

        /**
         * Seven days in milliseconds.
         */
        private const val CACHE_KEEP_MS = 7L * 24 * 60 * 60 * 1000

        private fun cleanCache(dir: File) {
            // listFiles gives null when the directory does not exist yet.
            val files = dir.listFiles() ?: return
            val now = System.currentTimeMillis()
            files.forEach { if (now - it.lastModified() > CACHE_KEEP_MS) it.delete() }
        }

        /**
         * getCompleted throws for a deferred that failed, and runCatching turns that into null as
         * well.
         */
        private fun <T> Deferred<T>.getCompletedOrNull(): T? =
            if (isCompleted && !isCancelled) runCatching { getCompleted() }.getOrNull() else null

        /**
         * Reads a local file or a cached download; any failure gives an empty image.
         * The original bytes are kept next to the bitmap for sharing.
         */
        private fun loadImage(source: String, cacheDir: File): Image =
            runCatching {
                // Only https sources are downloaded. Anything else is read as a local file path.
                val bytes = if (source.startsWith("https://")) {
                    cached(source, cacheDir)
                } else {
                    File(source).readBytes()
                }
                Image(bitmap = decode(bytes), bytes = bytes)
            }.onFailure {
                Log.w(TAG, "Cannot load an image to preview", it)
            }.getOrDefault(Image(null, null))

        private fun cached(url: String, dir: File): ByteArray {
            // The hex digest gives a fixed 64-character name that is valid for any URL.
            val file = File(dir, sha256(url))
            // An empty file counts as absent and is downloaded again.
            if (file.isFile && file.length() > 0) return file.readBytes()
            val bytes = download(url)
            // Only bytes whose size the decoder can read are stored, so a non-image response is
            // returned but never cached. A failed write is ignored.
            if (decodeBounds(bytes).outWidth > 0) runCatching {
                dir.mkdirs()
                // Writing to .part and then renaming keeps a half-written file from ever appearing
                // under the final name.
                File(dir, "${file.name}.part").apply { writeBytes(bytes) }.renameTo(file)
            }
            return bytes
        }

        private fun download(url: String): ByteArray {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                // A status of 400 or above throws, and loadImage turns that into an empty image.
                if (connection.responseCode >= 400) error("HTTP ${connection.responseCode}")
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }

        private fun decodeBounds(bytes: ByteArray) = BitmapFactory.Options().apply {
            // Reads only the header to fill outWidth and outHeight, without allocating pixels.
            // Undecodable input leaves the width not positive.
            inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
        }

        private fun decode(bytes: ByteArray): Bitmap? {
            val bounds = decodeBounds(bytes)
            var sample = 1
            // Doubling keeps the sample a power of two. A 10000 by 6000 image tries 1 and 2, then
            // stops at 4, since 10000 / 4 = 2500 fits.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            return BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            // Negative bytes format as unsigned, so each byte gives exactly two lowercase hex
            // digits.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** Guesses the file extension from the leading magic bytes. */
        private fun extensionOf(bytes: ByteArray): String =
            when {
                bytes.hasSignature(0x89, 0x50, 0x4E, 0x47) -> "png"
                bytes.hasSignature(0x47, 0x49, 0x46, 0x38) -> "gif"
                // The third signature alone is not enough: the four bytes at offset 8 must also
                // read WEBP, and size >= 12 keeps that read in bounds.
                bytes.hasSignature(0x52, 0x49, 0x46, 0x46) &&
                    bytes.size >= 12 &&
                    String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
                else -> "jpg"
            }

        private fun ByteArray.hasSignature(vararg signature: Int): Boolean =
            size >= signature.size && signature.indices.all { this[it] == signature[it].toByte() }
    }
}
