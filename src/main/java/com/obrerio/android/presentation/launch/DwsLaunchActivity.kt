/*
 * Renders a full-screen launch placeholder showing an icon, a name and a spinner for a session
 * that AndroidLaunchScreen registered. onCreate binds to that session through the id extra and
 * closes immediately if the session is gone or hidden. Pressing back invokes the session's cancel
 * callback and then closes. The icon is fetched on the IO dispatcher with a size cap, and it
 * replaces the letter fallback only if a bitmap decodes.
 */
package com.obrerio.android.presentation.launch

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrerio.android.domain.runtime.LaunchInfo
import com.obrerio.android.infrastructure.http.UrlConnectionTransport
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DwsLaunchActivity : AppCompatActivity() {
    private var session: AndroidLaunchScreen.Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The -1 default matches no session when the id extra is missing, because ids are handed
        // out from 1 upward.
        val screenSession = AndroidLaunchScreen.sessions[intent.getIntExtra(EXTRA_ID, -1)]
        if (screenSession == null || screenSession.hidden) {
            closeQuietly()
            return
        }
        session = screenSession
        // Attaching this activity lets the handle's closeQuietly reach it; onDestroy detaches it
        // again.
        screenSession.screen = this
        setContentView(content(
            LaunchInfo(
                appId = intent.getStringExtra(EXTRA_APP).orEmpty(),
                title = intent.getStringExtra(EXTRA_TITLE),
                iconUrl = intent.getStringExtra(EXTRA_ICON),
            ),
        ))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                session?.onCancel?.invoke()
                closeQuietly()
            }
        })
    }

    override fun onDestroy() {
        // The screen is cleared only if it still points at this instance, so destroying an older
        // activity for the same session leaves a newer one attached.
        if (session?.screen === this) {
            session?.screen = null
        }
        super.onDestroy()
    }

    internal fun closeQuietly() {
        finish()
        // Passing zero for both animations suppresses the transition for this finish.
        overridePendingTransition(0, 0)
    }

    private fun content(info: LaunchInfo): FrameLayout {
        val density = resources.displayMetrics.density
        // Converts dp to pixels by density and truncates. For example, 72 at density 2.75 gives
        // 198.
        fun dp(value: Int) = (value * density).toInt()
        // A missing title falls back to appId. An empty name gives an empty fallback letter.
        val name = info.title ?: info.appId
        val icon = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(Color.rgb(219, 234, 254))
            }
        }
        val fallback = TextView(this).apply {
            text = name.take(1).uppercase(Locale.ROOT)
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(37, 99, 235))
        }
        val iconHost = FrameLayout(this).apply {
            addView(icon, FrameLayout.LayoutParams(dp(72), dp(72)))
            // The letter is added after the icon, so it sits on top in the same 72dp box over the
            // tinted rounded background.
            addView(fallback, FrameLayout.LayoutParams(dp(72), dp(72)))
        }
        // The load runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        info.iconUrl?.let { url ->
            loadIcon(url, icon = icon, fallback = fallback)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(iconHost, LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(
                TextView(context).apply {
                    text = name
                    textSize = 17f
                    gravity = Gravity.CENTER
                    maxLines = 2
                    setPadding(
                        dp(32),
                        dp(16),
                        dp(32),
                        dp(24),
                    )
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                ProgressBar(context),
                LinearLayout.LayoutParams(dp(28), dp(28)),
            )
        }
        return FrameLayout(this).apply {
            addView(
                body,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
        }
    }

    private fun loadIcon(url: String, icon: ImageView, fallback: TextView) = lifecycleScope.launch {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                if (!url.startsWith("https://") && !url.startsWith("http://")) return@runCatching null
                URI(url).toURL().openStream().use { stream ->
                    val bytes = UrlConnectionTransport.readBounded(stream, MAX_ICON_BYTES)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }.getOrNull()
        }
        if (bitmap != null) {
            icon.setImageBitmap(bitmap)
            // Clearing the letter reveals the bitmap underneath.
            fallback.text = ""
        }
    }

    companion object {
        private const val EXTRA_ID = "dws.launch.id"
        private const val EXTRA_APP = "dws.launch.app"
        private const val EXTRA_TITLE = "dws.launch.title"
        private const val EXTRA_ICON = "dws.launch.icon"
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        private const val MAX_ICON_BYTES = 2L * 1024 * 1024

        /**
         * The title and iconUrl extras may be null, and onCreate reads them back as null, which
         * triggers the name fallback and skips the icon load.
         */
        fun intent(context: Context, id: Int, info: LaunchInfo): Intent =
            Intent(context, DwsLaunchActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_APP, info.appId)
                .putExtra(EXTRA_TITLE, info.title)
                .putExtra(EXTRA_ICON, info.iconUrl)
    }
}
