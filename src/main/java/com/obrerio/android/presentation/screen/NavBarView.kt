/*
 * Builds a 44dp navigation bar in code. It has a back button at the start, a title centred across
 * the bar, and at the end a rounded capsule holding "more" and "close" buttons that run the
 * callbacks passed in. The layout is built once, in init. render() is called whenever the page
 * style changes: it picks one tint for the text and icons, recolours the shared capsule drawable,
 * shows or hides the back button and capsule, and returns the tint it chose.
 */
package com.obrerio.android.presentation.screen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.obrerio.android.R

/** Native Android navigation bar: back / title / right capsule (more + close). */
internal class NavBarView(
    context: Context,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onClose: () -> Unit,
) : LinearLayout(context) {
    private val back = iconButton(R.drawable.ic_dws_back, onBack)
    private val title = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val more = iconButton(R.drawable.ic_dws_more, onMore)
    private val close = iconButton(R.drawable.ic_dws_close, onClose)
    /**
     * Kept as a field so render can recolour the same drawable that init set as the capsule
     * background.
     */
    private val capsuleBackground = GradientDrawable().apply { cornerRadius = dp(16f) }
    private val capsule: View

    init {
        orientation = VERTICAL
        val row = FrameLayout(context)
        row.addView(back, FrameLayout.LayoutParams(dp(44f).toInt(), dp(44f).toInt(), Gravity.START or Gravity.CENTER_VERTICAL))
        val titleParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // Equal 100dp insets on both sides keep the title clear of the 44dp back button and
            // the 89dp capsule (40 + 1 + 40 + 8 margin), and keep the text centred on the whole
            // bar.
            marginStart = dp(100f).toInt()
            marginEnd = dp(100f).toInt()
        }
        row.addView(title, titleParams)
        val capsuleView = LinearLayout(context).apply {
            orientation = HORIZONTAL
            background = capsuleBackground
            addView(more, LayoutParams(dp(40f).toInt(), dp(32f).toInt()))
            val divider = View(context).apply { setBackgroundColor(Color.argb(60, 128, 128, 128)) }
            addView(divider, LayoutParams(dp(1f).toInt(), dp(18f).toInt()).apply { gravity = Gravity.CENTER_VERTICAL })
            addView(close, LayoutParams(dp(40f).toInt(), dp(32f).toInt()))
        }
        capsule = capsuleView
        // The 32dp capsule is centred vertically in the 44dp row, 8dp from the end edge.
        row.addView(capsule, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(32f).toInt(), Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = dp(8f).toInt()
        })
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(44f).toInt()))
    }

    fun render(
        text: String,
        background: Int,
        textStyle: String?,
        showBack: Boolean,
        custom: Boolean = false,
        showCapsule: Boolean = true,
    ): Int {
        capsule.visibility = if (showCapsule) VISIBLE else GONE
        // An explicit "white" or "black" wins. Any other value, including null, falls back to the
        // background's luminance: a pure black background (luminance 0) gives white, and a white
        // background (luminance 1) gives black.
        val tint = when {
            textStyle == "white" -> Color.WHITE
            textStyle == "black" -> Color.BLACK
            ColorUtils.calculateLuminance(background) < 0.5 -> Color.WHITE
            else -> Color.BLACK
        }
        // In custom mode the page draws its own header, so the bar is transparent, the title is
        // empty and the back button is hidden. The capsule still follows showCapsule.
        setBackgroundColor(if (custom) Color.TRANSPARENT else background)
        title.text = if (custom) "" else text
        title.setTextColor(tint)
        val tintList = ColorStateList.valueOf(tint)
        listOf(back, more, close).forEach { it.imageTintList = tintList }
        back.visibility = if (showBack && !custom) VISIBLE else INVISIBLE
        // The fill contrasts with the tint: translucent black (alpha 40 of 255) behind white
        // icons, translucent white behind black ones. The 1dp stroke is the tint at alpha 50.
        capsuleBackground.setColor(ColorUtils.setAlphaComponent(if (tint == Color.WHITE) Color.BLACK else Color.WHITE, 40))
        capsuleBackground.setStroke(dp(1f).toInt(), ColorUtils.setAlphaComponent(tint, 50))
        return tint
    }

    private fun iconButton(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        // Removing the default button background leaves only the tinted icon visible.
        setBackground(null)
        scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels by screen density, so 44dp at density 2.0 is 88px. Callers truncate
     * the result with toInt().
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
