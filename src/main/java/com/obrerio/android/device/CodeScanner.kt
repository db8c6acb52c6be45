/*
 * Builds ZXing scan options that open DwsScannerActivity with the prompt and extra UI strings from
 * the current Texts, then launches the scan through DwsResultActivity on the tracked activity or
 * the context. A finished scan becomes a ScanResult whose ZXing format name is turned into
 * camelCase, and a cancelled one becomes null.
 */
package com.obrerio.android.device

import android.content.Context

import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.result.DwsResultActivity
import com.obrerio.android.presentation.scan.DwsScannerActivity
import com.obrerio.android.presentation.ui.Texts
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Launch the ZXing scan screen and return the decoded result, or `null` if cancelled. */
internal class CodeScanner(
  private val context: Context,
  private val tracker: ActivityTracker,
  private val texts: () -> Texts,
) {

  suspend fun scan(): ScanResult? {
    // Texts is read on every scan, so each launch gets the strings current at that moment.
    val t = texts()
    val options = ScanOptions()
      .setCaptureActivity(DwsScannerActivity::class.java)
      .setPrompt(t.scanPrompt)
      .setBeepEnabled(false)
      .setOrientationLocked(false)
      // Extra UI strings read by the capture activity.
      .addExtra("dws.scan.title", t.scanTitle)
      .addExtra("dws.scan.close", t.closeLabel)
      .addExtra("dws.scan.torch", t.torchLabel)
      .addExtra("dws.scan.fromImage", t.scanFromImageLabel)
      .addExtra("dws.scan.noCode", t.noCodeInImage)
    // With no tracked activity, the launch falls back to the constructor's context.
    val host = tracker.current ?: context
    val result = DwsResultActivity.run(host, ScanContract(), options) ?: return null
    // A result without contents counts as cancelled, just like a missing result.
    val contents = result.contents ?: return null
    return ScanResult(contents, formatName(result.formatName))
  }

  companion object {
    /** `QR_CODE` → `qrCode`; `null` or empty → `unknown`. */
    fun formatName(zxing: String?): String {
      if (zxing.isNullOrEmpty()) return "unknown"
      // For example, "EAN_13" splits into ["ean", "13"]; "13" has no letter to uppercase, so the
      // result is "ean13".
      val parts = zxing.lowercase().split('_')
      return parts.first() + parts.drop(1).joinToString("") { part ->
        part.replaceFirstChar { ch -> ch.uppercase() }
      }
    }
  }
}
