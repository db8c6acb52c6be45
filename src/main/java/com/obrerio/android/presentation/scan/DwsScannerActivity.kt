package com.obrerio.android.presentation.scan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.obrerio.android.presentation.result.DwsResultActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scan screen that `CodeScanner` starts through ZXing's `ScanContract`: the camera preview
 * under [ScanOverlayView], a title bar with close, a torch toggle and decoding from a photo. The
 * texts come in the `dws.scan.*` extras; the result goes back in ZXing's own extras.
 */
class DwsScannerActivity : CaptureActivity() {

    private val scope = MainScope()
    private lateinit var scanner: DecoratedBarcodeView
    private var torchOn = false

    override fun initializeContent(): DecoratedBarcodeView {
        val density = resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        fun label(text: String?, size: Float) = TextView(this).apply {
            this.text = text.orEmpty()
            textSize = size
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        scanner = DecoratedBarcodeView(this).apply {
            // The overlay below replaces ZXing's own viewfinder and prompt.
            viewFinder.visibility = View.GONE
            statusView.visibility = View.GONE
        }
        val frameSize = dp(FRAME_DP)
        val root = FrameLayout(this)
        root.addView(scanner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(ScanOverlayView(this, frameSize), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val bar = FrameLayout(this)
        bar.addView(
            label(intent.getStringExtra(EXTRA_CLOSE), 16f).apply {
                setPadding(dp(16), 0, dp(16), 0)
                setOnClickListener { finish() }
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START),
        )
        bar.addView(
            label(intent.getStringExtra(EXTRA_TITLE), 17f),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER),
        )
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(48), Gravity.TOP))

        // The prompt sits just under the centred frame, the actions at the bottom.
        root.addView(
            label(intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE), 14f),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                topMargin = frameSize / 2 + dp(48)
            },
        )
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(
            label(intent.getStringExtra(EXTRA_TORCH), 15f).apply {
                setOnClickListener {
                    torchOn = !torchOn
                    if (torchOn) scanner.setTorchOn() else scanner.setTorchOff()
                }
            },
            LinearLayout.LayoutParams(0, dp(56), 1f),
        )
        actions.addView(
            label(intent.getStringExtra(EXTRA_FROM_IMAGE), 15f).apply { setOnClickListener { fromImage() } },
            LinearLayout.LayoutParams(0, dp(56), 1f),
        )
        root.addView(actions, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = dp(32)
        })
        setContentView(root)
        return scanner
    }

    /** Picks a photo and decodes a code in it; without one, tells so and keeps scanning. */
    private fun fromImage() {
        scope.launch {
            val uri = DwsResultActivity.run(
                this@DwsScannerActivity,
                ActivityResultContracts.PickVisualMedia(),
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            ) ?: return@launch
            val found = withContext(Dispatchers.IO) { decode(uri) }
            DwsResultActivity.releaseReadable(this@DwsScannerActivity, uri)
            if (found == null) {
                Toast.makeText(this@DwsScannerActivity, intent.getStringExtra(EXTRA_NO_CODE).orEmpty(), Toast.LENGTH_SHORT).show()
                return@launch
            }
            setResult(
                RESULT_OK,
                Intent(Intents.Scan.ACTION)
                    .putExtra(Intents.Scan.RESULT, found.text)
                    .putExtra(Intents.Scan.RESULT_FORMAT, found.barcodeFormat.toString()),
            )
            finish()
        }
    }

    private fun decode(uri: Uri): Result? {
        val bitmap: Bitmap = contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))) }.getOrNull()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val FRAME_DP = 240
        const val EXTRA_TITLE = "dws.scan.title"
        const val EXTRA_CLOSE = "dws.scan.close"
        const val EXTRA_TORCH = "dws.scan.torch"
        const val EXTRA_FROM_IMAGE = "dws.scan.fromImage"
        const val EXTRA_NO_CODE = "dws.scan.noCode"
    }
}
