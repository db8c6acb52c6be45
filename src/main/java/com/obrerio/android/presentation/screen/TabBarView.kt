/*
 * Builds a horizontal tab bar with one equal-width cell per configured item, each holding an icon
 * and a label, and passes the item's page path to onSelect when a cell is tapped. render
 * highlights the cell whose path matches the selected path, taking tint and icon from config with
 * built-in defaults. Icons are read from files under bundleRoot, or, when bundleRoot is empty,
 * fetched from remoteBase on a background thread, which then reruns render. Cells must stay in
 * config.items order because render finds them by index.
 */
package com.obrerio.android.presentation.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obrerio.android.domain.distribution.BundleIntegrity
import com.obrerio.android.domain.distribution.TabBarConfig
import com.obrerio.android.domain.distribution.TabItem
import com.obrerio.android.presentation.page.parseColor

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

class TabBarView(
    context: Context,
    private val config: TabBarConfig,
    private val bundleRoot: String,
    private val remoteBase: URI? = null,
    onSelect: (pagePath: String) -> Unit,
) : LinearLayout(context) {
    /**
     * Caches decoded icons by path, including null for missing or failed ones, so those are not
     * retried.
     */
    private val icons = HashMap<String, Bitmap?>()
    /**
     * Paths with a remote fetch still pending.
     */
    private val loading = HashSet<String>()
    /**
     * Last path given to render, reused when a remote icon arrives.
     */
    private var selected: String? = null

    init {
        orientation = HORIZONTAL
        setBackgroundColor(backgroundColor)
        for (item in config.items) {
            // Child 0 is the ImageView and child 1 the TextView; render reads them by these
            // indices.
            val cell = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, dp(6f), 0, dp(6f))
            }
            cell.addView(
                ImageView(context),
                LayoutParams(dp(24f), dp(24f)),
            )
            cell.addView(
                TextView(context).apply {
                    textSize = 11f
                    gravity = Gravity.CENTER
                    maxLines = 1
                },
            )
            cell.setOnClickListener { onSelect(item.pagePath) }
            // Width 0 with weight 1 splits the bar evenly, e.g. four items each take a quarter.
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    val backgroundColor: Int
        get() = parseColor(config.backgroundColor) ?: DEFAULT_BACKGROUND

    fun render(selectedPath: String?) {
        selected = selectedPath
        for (index in config.items.indices) {
            val item = config.items[index]
            val cell = getChildAt(index) as LinearLayout
            val isSelected = item.pagePath == selectedPath
            val tint = parseColor(if (isSelected) config.selectedColor else config.color)
                ?: if (isSelected) DEFAULT_SELECTED else DEFAULT_NORMAL
            // A selected item without selectedIconPath keeps its normal icon.
            val iconPath = if (isSelected) item.selectedIconPath ?: item.iconPath else item.iconPath
            val bitmap = iconPath?.let { icon(it) }
            val image = cell.getChildAt(0) as ImageView
            // While an icon is missing or still loading, only the label shows.
            image.visibility = if (bitmap != null) VISIBLE else GONE
            if (bitmap != null) {
                image.setImageBitmap(bitmap)
            }
            val label = cell.getChildAt(1) as TextView
            label.text = item.text
            label.setTextColor(tint)
        }
    }

    private fun icon(path: String): Bitmap? {
        // Checked for local and remote icons alike, after stripping leading slashes.
        if (!BundleIntegrity.isSafeEntryName(path.trimStart('/'))) {
            return null
        }
        if (bundleRoot.isEmpty()) {
            return remoteIcon(path)
        }
        return icons.getOrPut(path) {
            val file = File(bundleRoot, path.trimStart('/'))
            if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        }
    }

    private fun remoteIcon(path: String): Bitmap? {
        if (icons.containsKey(path)) return icons[path]
        val base = remoteBase ?: return null
        // add returns false while the path is already loading, so no second thread starts.
        if (!loading.add(path)) return null
        // Fetch off the main thread, then cache the result and re-render on the UI thread.
        Thread {
            // Any exception ends as a null bitmap, which is still cached.
            val bitmap = runCatching {
                val connection = base.resolve(path.trimStart('/')).toURL()
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use(BitmapFactory::decodeStream)
                    } else {
                        null
                    }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            // Updates the caches and re-renders on the view's UI thread.
            post {
                icons[path] = bitmap
                loading.remove(path)
                render(selected)
            }
        }.start()
        return null
    }

    /**
     * Converts dp to pixels, truncating; e.g. 24 dp at density 2.75 gives 66.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        private val DEFAULT_SELECTED = Color.rgb(0x25, 0x63, 0xEB)
        private val DEFAULT_NORMAL = Color.GRAY
        private val DEFAULT_BACKGROUND = Color.WHITE
    }
}
