package com.obrerio.android.presentation.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.abs

/**
 * An image view with pinch to zoom at the fingers, drag to pan while zoomed,
 * and double-tap to zoom in or back out. A horizontal fling while not zoomed
 * is reported through [onSwipe].
 *
 * Translation is kept inside the image's own bounds, so the image never pans
 * off into empty space.
 */
class ZoomImageView(context: Context) : ImageView(context) {
    /**
     * Zoom values are relative to the fitted scale, where zoom is 1. SWIPE_VELOCITY is in pixels
     * per second, the unit of fling velocities.
     */
    private companion object {
        const val MAX_ZOOM = 5f
        const val DOUBLE_TAP_ZOOM = 2.5f
        const val SWIPE_VELOCITY = 800f
    }

    private val matrix = Matrix()
    private var zoom = 1f
    /**
     * The margin above 1 absorbs float drift from multiplying many pinch factors.
     */
    private val zoomed get() = zoom > 1.01f

    /** Called on a confirmed single tap. */
    var onTap: (() -> Unit)? = null

    /** A horizontal fling while not zoomed: 1 for a leftward fling, -1 for a rightward one. */
    var onSwipe: ((Int) -> Unit)? = null

    init {
        // Only the MATRIX scale type makes the view draw with imageMatrix.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /** Fit whole and centred — where an image opens and where it comes back to. */
    private fun fit() {
        // Reset before the early returns, so zoom is 1 even when nothing can be fitted yet.
        zoom = 1f
        val drawable = drawable ?: return
        // Width and height are 0 before layout.
        if (width == 0 || height == 0 || drawable.intrinsicWidth <= 0) return
        // For example, a 1000×500 image in a 400×800 view: scale is min(0.4, 1.6) = 0.4, giving
        // 400×200, shifted down by 300.
        val scale = minOf(
            width.toFloat() / drawable.intrinsicWidth,
            height.toFloat() / drawable.intrinsicHeight,
        )
        matrix.setScale(scale, scale)
        matrix.postTranslate(
            (width - drawable.intrinsicWidth * scale) / 2f,
            (height - drawable.intrinsicHeight * scale) / 2f,
        )
        // A fresh copy is assigned each time, so matrix stays a private working copy.
        imageMatrix = Matrix(matrix)
    }

    private fun zoomBy(factor: Float, x: Float, y: Float) {
        if (drawable == null) return
        val target = (zoom * factor).coerceIn(1f, MAX_ZOOM)
        // Only the ratio actually allowed is applied. At zoom 4 a factor of 2 clamps to 5 and
        // scales by 1.25.
        val applied = target / zoom
        zoom = target
        // Scaling about the focus point keeps the spot under the fingers still.
        matrix.postScale(applied, applied, x, y)
        settle()
    }

    /** Keep the image covering the view — and centred when it doesn't. */
    private fun settle() {
        val drawable = drawable ?: return
        val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        matrix.mapRect(bounds)
        val dx = settleShift(bounds.left, bounds.right, width.toFloat())
        val dy = settleShift(bounds.top, bounds.bottom, height.toFloat())
        matrix.postTranslate(dx, dy)
        imageMatrix = Matrix(matrix)
    }

    private fun settleShift(start: Float, end: Float, size: Float): Float {
        val extent = end - start
        return when {
            // For example, extent 200 in an 800 view starting at 50 gives a shift of 250, so the
            // image spans 300 to 500.
            extent <= size -> (size - extent) / 2f - start   // smaller than the view: centre
            start > 0 -> -start                              // empty space at the top/left
            end < size -> size - end                         // empty space at the bottom/right
            else -> 0f
        }
    }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomBy(d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // Fires only once a double tap is ruled out, so a double tap never also triggers onTap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onTap?.invoke()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (zoomed) fit() else zoomBy(DOUBLE_TAP_ZOOM, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoomed) {
                // Scroll distances point opposite to the finger's motion, hence the negation.
                matrix.postTranslate(-dx, -dy)
                settle()
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (!zoomed && abs(vx) > abs(vy) && abs(vx) > SWIPE_VELOCITY) {
                // A negative vx is a leftward fling, reported as 1.
                onSwipe?.invoke(if (vx < 0) 1 else -1)
            }
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // a pinch doesn't also pan or tap.
        if (!scaler.isInProgress) gestures.onTouchEvent(e)
        // Always consuming keeps the whole gesture stream coming to this view.
        return true
    }
}
