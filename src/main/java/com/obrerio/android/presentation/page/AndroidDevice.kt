package com.obrerio.android.presentation.page

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obrerio.android.application.host.HostServices
import com.obrerio.android.infrastructure.bridge.api.DevicePort

/**
 * The Android [DevicePort]. The native insets come from the host Window's
 * WindowInsets; clipboard, haptics and connectivity use the platform Android
 * services.
 */
internal class AndroidDevice(
  private val context: Context,
  private val page: WebViewPage,
  private val services: HostServices,
) : DevicePort {
  override fun info(): Map<String, Any?> {
    // The host Activity's resources come first, so metrics and night mode follow its
    // configuration; the plain context is used only when there is no host.
    val res = (page.host ?: context).resources
    val metrics = res.displayMetrics
    val density = metrics.density

    // A null theme counts as "auto"; any value but "dark" or "light" follows the system night
    // mode.
    val resolvedMode = services.theme.invoke() ?: "auto"
    val isDark =
      when (resolvedMode) {
        "dark" -> true
        "light" -> false
        else -> (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
          Configuration.UI_MODE_NIGHT_YES
      }

    // Native screen safe area from WindowInsets (px → dp).
    val root = page.host?.window?.decorView?.let { ViewCompat.getRootWindowInsets(it) }
    // Union of system bars and display cutout; with no host window or no attached insets every
    // side comes out as 0.
    val ins =
      root?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

    // Pixels to dp, e.g. 66 px at density 2.75 gives 24.0; a missing side gives 0.0.
    fun dp(px: Int?) = (px ?: 0).toDouble() / density

    return mapOf(
      "platform" to "android",
      "osVersion" to Build.VERSION.RELEASE,
      "brand" to Build.BRAND,
      "model" to Build.MODEL,
      "theme" to if (isDark) "dark" else "light",
      "screen" to
        mapOf(
          "width" to metrics.widthPixels / density.toDouble(),
          "height" to metrics.heightPixels / density.toDouble(),
          "pixelRatio" to density.toDouble(),
        ),
      // WebView viewport safe area, always reported as zero.
      "safeArea" to mapOf("top" to 0, "bottom" to 0, "left" to 0, "right" to 0),
      // Native screen safe area from the host window's insets.
      "screenSafeArea" to
        mapOf(
          "top" to dp(ins?.top),
          "bottom" to dp(ins?.bottom),
          "left" to dp(ins?.left),
          "right" to dp(ins?.right),
        ),
    )
  }

  override fun vibrate(durationMs: Int) {
    // Without a vibrator service the call does nothing.
    val vibrator =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
          @Suppress("DEPRECATION")
          context.getSystemService(Vibrator::class.java)
        } ?: return
    // Duration is clamped to 1..1000 ms, so 0 becomes 1 and 5000 becomes 1000, at the default
    // amplitude.
    vibrator.vibrate(VibrationEffect.createOneShot(durationMs.coerceIn(1, 1000).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
  }

  override fun writeClipboard(text: String) {
    context.getSystemService(ClipboardManager::class.java)
      ?.setPrimaryClip(ClipData.newPlainText("dws", text))
  }

  override fun readClipboard(): String {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return ""
    val clip = clipboard.primaryClip ?: return ""
    // Only the first clip item is read; a missing service, an absent clip or an empty one all give
    // "".
    if (clip.itemCount <= 0) return ""
    return clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
  }

  /**
   * The wire-normalized kind of the active network: its transport, "other" for
   * any other network with internet capability, or "none".
   */
  private fun type(cm: ConnectivityManager): String {
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
    // Order decides ties: a network with both Wi-Fi and cellular transports reports "wifi".
    return when {
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      // Any other transport counts only if it has internet capability; without it the result is
      // "none".
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "other"
      else -> "none"
    }
  }

  /** Wire shape for a normalized type — `isConnected` is derived from `type`. */
  private fun wire(type: String): Map<String, Any?> =
    mapOf("type" to type, "isConnected" to (type != "none"))

  override fun networkStatus(): Map<String, Any?> {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    return wire(cm?.let(::type) ?: "none")
  }

  override fun watchNetwork(onChange: (Map<String, Any?>) -> Unit): () -> Unit {
    // Without a ConnectivityManager no callback is registered and the returned disposer is a
    // no-op.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return {}
    val main = Handler(Looper.getMainLooper())
    // Starts null, so the first callback always emits; it is read and written only on the main
    // thread.
    var last: String? = null
    val cb =
      object : ConnectivityManager.NetworkCallback() {
        // The type is re-read on the main thread and only a change to the
        // normalized type is emitted.
        override fun onAvailable(network: Network) = changed()
        override fun onLost(network: Network) = changed()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
          changed()
        private fun changed() {
          main.post {
            val t = type(cm)
            if (t != last) {
              last = t
              onChange(wire(t))
            }
          }
        }
      }
    cm.registerDefaultNetworkCallback(cb)
    // Unregistering twice throws, so the disposer can be called more than once.
    return { runCatching { cm.unregisterNetworkCallback(cb) } }
  }

  override fun keepScreenOn(on: Boolean) {
    page.keepScreenOn = on
    page.applyKeepScreenOn()
  }
}
