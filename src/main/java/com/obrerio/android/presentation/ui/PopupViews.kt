/*
 * Builds the app's popups in code from one Activity: a centered alert, a styled text field that
 * can be placed inside it, a bottom action sheet, and a short-lived toast overlay. alert and sheet
 * assemble rounded white cards from the private helpers card, text, action and hairline, wrap the
 * content in a ScrollView, and return a Dialog that the caller still has to show. input only
 * returns an EditText; passing it to alert places it under the message and asks for the soft
 * keyboard. toast adds a view straight into the activity's content frame and removes it after it
 * fades out.
 */
package com.obrerio.android.presentation.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams as LP
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.obrerio.android.R

/**
 * 弹窗视图构建：
 *
 *  · alert：280dp 圆角白卡片 + 1px 发丝分割线，确定键强调色加粗；返回键 = 取消。
 *  · input：样式化 EditText（聚焦时外框换强调色）。
 *  · sheet：底部上滑，项垂直排列，当前项打勾。
 *  · toast：底部居中深色胶囊，淡入淡出。
 *
 * 所有尺寸用 dp。
 */
class PopupViews(private val activity: Activity) {

    /** @param message null/空 → 无正文 */
    fun alert(
        title: String,
        message: String?,
        confirm: String,
        cancel: String?,
        input: EditText? = null,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        cancelable: Boolean = true,
    ): Dialog {
        // The Dialog is only built here, not shown. With cancelable false the back key does
        // nothing, so onCancel can then fire only from the cancel button.
        val dialog = Dialog(activity, R.style.Theme_Dws_Popup).apply {
            setCancelable(cancelable)
        }

        val card = card(radius = 14f).apply { minimumWidth = dp(ALERT_WIDTH_DP) }

        // 内容区（标题 / 正文 / 输入框），过长时可滚动
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(18))
        }
        if (title.isNotEmpty()) {
            content.addView(text(title, 17f, TEXT, bold = true, center = true))
        }
        if (!message.isNullOrEmpty()) {
            content.addView(
                text(message, 14f, TEXT_SOFT, bold = false, center = true).apply {
                    setLineSpacing(0f, 1.2f)
                    if (title.isNotEmpty()) setPadding(0, dp(6), 0, 0)
                },
            )
        }
        // A view can have only one parent, so one EditText can sit in only one alert at a time.
        input?.let { content.addView(it, LinearLayout.LayoutParams(LP.MATCH_PARENT, LP.WRAP_CONTENT).apply { topMargin = dp(14) }) }

        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }
        // The weight lets the scroll area, rather than the divider or button row, give up height
        // when the card is limited.
        card.addView(scroll, LinearLayout.LayoutParams(LP.MATCH_PARENT, LP.WRAP_CONTENT).apply { weight = 1f })
        card.addView(hairline(horizontal = true))

        // 按钮行：[取消] │ [确定]
        val buttonRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // When cancel is null there is no vertical divider, and the confirm button fills the whole
        // row.
        if (cancel != null) {
            buttonRow.addView(
                action(cancel, bold = false, size = 17f) {
                    // dismiss() does not fire the OnCancelListener, so onCancel runs once here and
                    // is not repeated by the listener.
                    dialog.dismiss()
                    onCancel()
                },
                LinearLayout.LayoutParams(0, dp(48), 1f),
            )
            buttonRow.addView(hairline(horizontal = false))
        }
        buttonRow.addView(
            action(confirm, bold = true, size = 17f) {
                // onConfirm runs before dismiss, so it can still read the input field while the
                // dialog is up.
                onConfirm()
                dialog.dismiss()
            },
            LinearLayout.LayoutParams(0, dp(48), 1f),
        )
        card.addView(buttonRow)

        // dp(280) depends on density; at a density of 2.75 the card is 770 px wide.
        dialog.setContentView(card, ViewGroup.LayoutParams(dp(ALERT_WIDTH_DP), LP.WRAP_CONTENT))
        dialog.setCanceledOnTouchOutside(false) // 点遮罩不取消
        // This listener fires only on a real cancel, such as the back key. The button paths use
        // dismiss and do not reach it.
        dialog.setOnCancelListener { onCancel() } // 返回键 = 取消
        dialog.window?.let { w ->
            w.setLayout(dp(ALERT_WIDTH_DP), LP.WRAP_CONTENT)
            w.setGravity(Gravity.CENTER)
            // This asks for the keyboard when the window gets focus, so an embedded input field is
            // ready to type into.
            if (input != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        return dialog
    }

    fun input(hint: String?, initial: String?, inputType: Int): EditText =
        EditText(activity).apply {
            setHint(hint)
            // A null initial becomes "", so the setSelection below moves the cursor to 0.
            setText(initial ?: "")
            setSelection(text.length) // 光标置于末尾
            this.inputType = inputType
            textSize = 16f
            setTextColor(TEXT)
            setHintTextColor(TEXT_HINT)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // Each field gets its own GradientDrawable, so the focus listener recolors the border
            // of this field only.
            background = GradientDrawable().apply {
                cornerRadius = dpf(10f)
                setStroke(dp(1), BORDER)
                setColor(Color.WHITE)
            }
            // 聚焦时外框换强调色
            this.setOnFocusChangeListener { view, hasFocus ->
                (view.background as? GradientDrawable)?.setStroke(dp(1), if (hasFocus) ACCENT else BORDER)
            }
            // 非多行输入类型时设为单行
            if (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0) isSingleLine = true
            requestFocus()
        }

    /**
     * 底部操作表。checked 非 null 时当前项打勾并加粗。
     */
    fun sheet(
        title: String?,
        items: List<String>,
        cancel: String,
        checked: Int? = null,
        onPick: (Int) -> Unit,
        onCancel: () -> Unit,
    ): Dialog {
        // setCancelable is not called, so the back key cancels the sheet and reaches onCancel
        // through the listener.
        val dialog = Dialog(activity, R.style.Theme_Dws_Popup)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), 0, dp(8), dp(8))
        }

        val listCard = card(radius = 14f)
        if (!title.isNullOrEmpty()) {
            listCard.addView(text(title, 13f, TEXT_MUTED, bold = false, center = true).apply {
                setPadding(dp(16), dp(14), dp(16), dp(14))
            })
            listCard.addView(hairline(horizontal = true))
        }
        items.forEachIndexed { index, label ->
            if (index > 0) listCard.addView(hairline(horizontal = true))
            // A null checked, or one outside the list, never equals an index, so no item is
            // marked. With items [A, B, C] and checked 1, the middle row shows "B  ✓" in bold.
            val shown = if (checked == index) "$label  ✓" else label
            listCard.addView(
                action(shown, bold = checked == index, size = 18f) {
                    // onPick receives the item's position in items, not its label.
                    onPick(index)
                    dialog.dismiss()
                },
                LinearLayout.LayoutParams(LP.MATCH_PARENT, LP.WRAP_CONTENT).apply { height = dp(56) },
            )
        }

        // 项目多时可滚动
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(listCard)
        }
        // The weight lets a long list scroll while the cancel card stays visible below it.
        root.addView(scroll, LinearLayout.LayoutParams(LP.MATCH_PARENT, LP.WRAP_CONTENT).apply { weight = 1f })

        val cancelCard = card(radius = 14f)
        cancelCard.addView(
            action(cancel, bold = true, size = 18f) {
                dialog.dismiss()
                onCancel()
            },
            LinearLayout.LayoutParams(LP.MATCH_PARENT, dp(56)),
        )
        root.addView(cancelCard, LinearLayout.LayoutParams(LP.MATCH_PARENT, LP.WRAP_CONTENT).apply { topMargin = dp(8) })

        dialog.setContentView(root)
        // Tapping outside counts as a cancel, so it also calls onCancel through the listener.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener { onCancel() }
        dialog.window?.let { w ->
            w.setLayout(LP.MATCH_PARENT, LP.WRAP_CONTENT)
            w.setGravity(Gravity.BOTTOM)
            // This reuses the platform's input-method animation so the window slides in from the
            // bottom.
            w.setWindowAnimations(android.R.style.Animation_InputMethod) // 上滑
        }
        return dialog
    }

    /** 底部居中深色胶囊 toast，淡入 → 持续 → 淡出。挂在内容区域底部 96dp 处。 */
    fun toast(message: String, durationMs: Int) {
        // If the activity has no content frame, nothing happens.
        val host = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = text(message, 14f, Color.WHITE, false, true).apply {
            // The width is capped at 80% of the host. A 1080 px host gives 864. A host not yet
            // laid out has width 0, so the alert width is used instead.
            maxWidth = (host.width * 0.8f).toInt().takeIf { it > 0 } ?: dp(ALERT_WIDTH_DP)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dpf(20f)
                setColor(TOAST_BG)
            }
            elevation = dpf(4f)
            // The toast starts fully transparent, and the fade-in below makes it visible.
            alpha = 0f
        }
        host.addView(view, FrameLayout.LayoutParams(LP.WRAP_CONTENT, LP.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dp(96)
        })
        // Fade in over FADE_MS, then hold for at least 800 ms, then fade out. With durationMs 500
        // the hold is raised to 800, so the toast lasts about 1100 ms in total.
        view.animate().alpha(1f).setDuration(FADE_MS).withEndAction {
            view.animate().alpha(0f).setStartDelay(durationMs.toLong().coerceAtLeast(800L)).setDuration(FADE_MS)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The view is removed only after the fade-out ends. Calls made close
                        // together add separate views at the same spot.
                        host.removeView(view)
                    }
                })
        }
    }

    // ── 构建积木 ───────────────────────────────────────────

    private fun card(radius: Float): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dpf(radius)
            setColor(Color.WHITE)
        }
        // Clipping to the rounded outline keeps the children's ripple backgrounds inside the
        // card's corners.
        clipToOutline = true
    }

    private fun text(value: String, sp: Float, color: Int, bold: Boolean, center: Boolean): TextView =
        TextView(activity).apply {
            text = value
            // Sizes are in sp, so text follows the user's font-size setting.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            if (center) gravity = Gravity.CENTER
        }

    private fun action(label: String, bold: Boolean, size: Float, onTap: () -> Unit): TextView =
        text(label, size, ACCENT, bold, center = true).apply {
            isClickable = true
            // There is no content layer and the mask is white, so the ripple shows only inside the
            // view's bounds and the card's white shows through at rest.
            background = RippleDrawable(ColorStateList.valueOf(PRESSED), null, ColorDrawable(Color.WHITE))
            // Only horizontal padding is set here; callers set the height through layout params
            // (48 or 56 dp).
            setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { onTap() }
        }

    /** horizontal = 水平线（行间）；false = 竖线（按钮间） */
    private fun hairline(horizontal: Boolean): View = View(activity).apply {
        setBackgroundColor(HAIRLINE)
        layoutParams = if (horizontal) {
            // HAIRLINE_PX is not passed through dp, so the line stays one physical pixel thick at
            // any density.
            LinearLayout.LayoutParams(LP.MATCH_PARENT, HAIRLINE_PX)
        } else {
            LinearLayout.LayoutParams(HAIRLINE_PX, LP.MATCH_PARENT)
        }
    }

    /**
     * The result is truncated. At a density of 2.625, 20 dp gives 52.5, which becomes 52 px.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()
    private fun dpf(v: Float): Float = v * activity.resources.displayMetrics.density

    companion object {
        /**
         * ACCENT is public and is used for action labels and the focused input border.
         */
        val ACCENT = Color.parseColor("#2196F3")
        private val TEXT = Color.parseColor("#000000")
        private val TEXT_SOFT = Color.parseColor("#3C3C43")
        private val TEXT_MUTED = Color.parseColor("#8E8E93")
        private val TEXT_HINT = Color.parseColor("#9E9E9E")
        private val BORDER = Color.parseColor("#E7E7F1")
        private val HAIRLINE = Color.parseColor("#D1D1D6")
        private val PRESSED = Color.parseColor("#1F000000")
        private val TOAST_BG = Color.parseColor("#E6323232")
        /**
         * ALERT_WIDTH_DP sets the alert window width and is also the toast's fallback maximum
         * width.
         */
        const val ALERT_WIDTH_DP = 280
        private const val HAIRLINE_PX = 1 // 1 物理像素发丝线
        /**
         * FADE_MS is used for both the fade-in and the fade-out.
         */
        private const val FADE_MS = 150L
    }
}
