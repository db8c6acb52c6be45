/*
 * Builds the launcher screen in code: a logo, an indeterminate spinner and a loading caption
 * stacked in a vertical column, centered inside a full-screen frame. Sizes are given in dp and
 * converted to pixels from the screen density. The caption color follows the system night mode.
 * The frame pads its bottom by the navigation bar height whenever window insets are applied.
 */
package com.valmerix.ops.features.launcher

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valmerix.ops.R

/**
 * Màn launcher thuần View (logo + spinner) dựng bằng code, không layout XML;
 * xử lý edge-to-edge bằng inset lắng nghe khi gắn vào window.
 */
object LauncherPlaceholder {

    /**
     * Each call returns a new, unattached view; the inset listener only runs once the caller
     * attaches it to a window.
     */
    fun create(activity: Activity): View {
        val dp = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates the fraction; e.g. at density 2.75, px(130) gives
        // 357.
        fun px(v: Int) = (v * dp).toInt()
        // Masking uiMode keeps only the night bits, so only explicit night mode counts as dark and
        // any other value uses the light caption color.
        val isDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        // Nội dung: logo + spinner + "Đang mở ứng dụng…", xếp ở giữa.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        ImageView(activity).apply {
            setImageResource(R.drawable.brand_logo)
            contentDescription = activity.getString(R.string.app_name)
            content.addView(this, LinearLayout.LayoutParams(px(130), px(130)))
        }
        ProgressBar(activity).apply {
            isIndeterminate = true
            // The spinner tint is fixed and does not follow night mode, unlike the caption color.
            indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#18538C"))
            content.addView(this, LinearLayout.LayoutParams(px(36), px(36)).apply { topMargin = px(24) })
        }
        TextView(activity).apply {
            text = "Đang mở ứng dụng…"
            textSize = 14f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(Color.parseColor(if (isDark) "#9AA3B2" else "#6B7280"))
            content.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = px(12) })
        }

        return FrameLayout(activity).apply {
            setBackgroundColor(ContextCompat.getColor(activity, R.color.splash_background))
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
            ))
            // Đệm đáy bằng chiều cao thanh điều hướng ở màn tràn viền.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
                // The insets are returned unconsumed so child views still receive them; padding on
                // the left, top and right is reset to zero each time.
                insets
            }
        }
    }
}
