/*
 * Darkens everything outside a centered square frame, outlines the frame's rounded corners, and
 * animates a scan line moving down inside it. onSizeChanged centers the frame and rebuilds the
 * mask and corner paths for each new size. The animator writes a 0..1 sweep value and invalidates,
 * and onDraw turns that value into the line's height. The animation runs only while the view is
 * attached to a window.
 */
package com.obrerio.android.presentation.scan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * frameSize is in pixels and sets both the width and the height of the square frame.
 */
class ScanOverlayView(context: Context, private val frameSize: Int) : View(context) {

    private val density = resources.displayMetrics.density
    private val radius = 20 * density

    private val frame = RectF()
    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }

    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT }

    private val trail = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * With EVEN_ODD, the rounded frame added inside the full-view rectangle becomes a hole, so
     * only the area outside the frame is darkened.
     */
    private val maskPath = Path().apply { fillType = Path.FillType.EVEN_ODD }

    private val cornerPath = Path()

    // 0..1 across the usable interior height of the frame.
    private var sweep = 0f

    /**
     * Each repeat restarts at 0, so the line jumps back to the top after reaching the bottom.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            sweep = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * frame is set only in onSizeChanged, so this returns 0 until the view has been sized.
     */
    fun getFrameBottom(): Float = frame.bottom

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // For example, w=1080, h=1920 and frameSize=800 give left=140 and top=560.
        val left = (w - frameSize) / 2f
        val top = (h - frameSize) / 2f
        frame.set(left, top, left + frameSize, top + frameSize)

        maskPath.reset()
        maskPath.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        maskPath.addRoundRect(frame, radius, radius, Path.Direction.CW)

        buildCorners()
    }

    private fun buildCorners() {
        val arm = 30f * density
        val r = radius
        // Each corner is one arm along an edge, a curve of radius r and one arm along the other
        // edge.
        val (l, t, ri, b) = listOf(frame.left, frame.top, frame.right, frame.bottom)
        cornerPath.reset()
        // Top-left
        cornerPath.moveTo(l, t + arm); cornerPath.lineTo(l, t + r)
        cornerPath.quadTo(l, t, l + r, t); cornerPath.lineTo(l + arm, t)
        // Top-right
        cornerPath.moveTo(ri - arm, t); cornerPath.lineTo(ri - r, t)
        cornerPath.quadTo(ri, t, ri, t + r); cornerPath.lineTo(ri, t + arm)
        // Bottom-right
        cornerPath.moveTo(ri, b - arm); cornerPath.lineTo(ri, b - r)
        cornerPath.quadTo(ri, b, ri - r, b); cornerPath.lineTo(ri - arm, b)
        // Bottom-left
        cornerPath.moveTo(l + arm, b); cornerPath.lineTo(l + r, b)
        cornerPath.quadTo(l, b, l, b - r); cornerPath.lineTo(l, b - arm)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(maskPath, mask)

        val inset = 14f * density
        val top = frame.top + inset
        val bottom = frame.bottom - inset
        // With density 2 the inset is 28, so a frame from 560 to 1360 gives top=588 and
        // bottom=1332, and sweep 0.5 gives y=960.
        val y = top + (bottom - top) * sweep

        // Trailing gradient behind the line, fading upward.
        trail.shader = LinearGradient(
            0f, (y - 56f * density).coerceAtLeast(top), 0f, y,
            Color.TRANSPARENT, Color.argb(70, 33, 150, 243), Shader.TileMode.CLAMP
        )
        // The trail's upper edge is clamped to top, so the trail stays inside the frame near the
        // start of a sweep.
        canvas.drawRect(frame.left + inset, (y - 56f * density).coerceAtLeast(top),
            frame.right - inset, y, trail)

        // Both ends of the line fade out: it is transparent at the edges and full accent from 20%
        // to 80% of its width.
        line.shader = LinearGradient(
            frame.left + inset, 0f, frame.right - inset, 0f,
            intArrayOf(Color.TRANSPARENT, ACCENT, ACCENT, Color.TRANSPARENT),
            floatArrayOf(0f, 0.2f, 0.8f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(frame.left + inset, y - 1.5f * density,
            frame.right - inset, y + 1.5f * density, density, density, line)

        // Drawn last so the corners sit on top of the mask and the line.
        canvas.drawPath(cornerPath, corner)
    }

    private companion object {
        val ACCENT = Color.rgb(33, 150, 243)
    }
}
