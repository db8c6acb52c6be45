package com.valmerix.ops.core.device

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.valmerix.ops.R
import com.valmerix.ops.core.config.Env
import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.catalog.MiniAppListing

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds a mini-app to the launcher via [ShortcutManagerCompat]. The icon is
 *  taken from [icon], then the catalog listing's icon, then the server-side
 *  `{appId}.png` image — the first one that downloads is used, white-padded;
 *  the app's launcher icon is the fallback when none loads.
 *  The shortcut intent opens the `dowaoffice://open` deep link for the app. */
object HomeShortcut {

    suspend fun add(context: Context, appId: String, name: String? = null, icon: String? = null): Boolean {
        // Returns false before any network work when pinning is unavailable.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        // Prefer caller-supplied metadata; only query the catalog when either
        // piece is missing.
        val listing: MiniAppListing? = if (name == null || icon == null) {
            runCatching {
                // Any catalog failure becomes null, so the label falls back to appId.
                DwsAndroid.instance.getMiniAppList().firstOrNull { it.id == appId }
            }.getOrNull()
        } else null
        val label = name ?: listing?.name ?: appId
        // Candidates are tried in order, and each is downloaded only if the ones before it failed.
        // A null entry, a non-200 reply, an exception or undecodable bytes all fall through to the
        // next; when all fail, the launcher icon is used.
        val iconSource = (listOf(icon, listing?.iconUrl) + serverIcon(appId)).filterNotNull()
            .firstNotNullOfOrNull { download(it) }
        // The id depends only on appId, so repeated requests for one app share an id.
        val shortcut = ShortcutInfoCompat.Builder(context, "miniapp:$appId")
            .setShortLabel(label)
            .setIcon(
                iconSource
                    ?.let { IconCompat.createWithAdaptiveBitmap(it.padded()) }
                    ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher),
            )
            .setIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse("dowaoffice://open?appId=${Uri.encode(appId)}"))
                    .setPackage(context.packageName),
            )
            .build()
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }

    /** The server-side icon convention: `GET /images/miniapps/{appId}.png`
     *  resolved against the API base URL. */
    private fun serverIcon(appId: String): String? =
        runCatching { URI(Env.apiBaseUrl).resolve("/images/miniapps/$appId.png").toString() }.getOrNull()

    private suspend fun download(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try {
                if (conn.responseCode != 200) return@runCatching null
                // decodeStream yields null for non-image data, which counts as a failed candidate.
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /** Pad the icon onto a white 216px tile, scaled to fit the central
     *  144px, so the launcher's adaptive-icon cropping keeps its edges. */
    private fun Bitmap.padded(): Bitmap {
        val size = 216
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val maxContent = 144f
        // Scale so the longer side becomes 144px, keeping the aspect ratio; smaller images are
        // enlarged. Example: 288×144 gives scale 0.5, so the icon is 144×72, drawn at (36, 72).
        val scale = minOf(maxContent / width, maxContent / height)
        val w = (width * scale).toInt()
        val h = (height * scale).toInt()
        canvas.drawBitmap(Bitmap.createScaledBitmap(this, w, h, true), ((size - w) / 2).toFloat(), ((size - h) / 2).toFloat(), null)
        return out
    }
}
