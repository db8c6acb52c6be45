/*
 * Shows a full-screen layer with a centered, translucent dark box holding a white spinner and a
 * caption, hidden until render is given a non-null title.
 */
package com.obrerio.android.presentation.screen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A full-screen loading spinner with an optional caption. */
class LoadingOverlay(context: Context) : FrameLayout(context) {
    private val label = TextView(context).apply {
        setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, dp(8f), 0, 0)
    }
    init {
        // Being clickable lets the overlay consume touches, so views underneath get no input while
        // it is visible.
        isClickable = true
        visibility = GONE
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
            minimumWidth = dp(120f)
            background = GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat()
                setColor(Color.argb(200, 30, 30, 30))
            }
            addView(ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(Color.WHITE) })
            addView(label)
        }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun render(title: String?) {
        // A null title hides everything; render("") shows the spinner with no caption, and
        // render("Loading") shows both.
        visibility = if (title != null) VISIBLE else GONE
        label.text = title.orEmpty()
        label.visibility = if (title.isNullOrEmpty()) GONE else VISIBLE
    }

    /**
     * Truncates rather than rounds, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()
}
