/*
 * Shows its first child turned clockwise by 0, 90, 180 or 270 degrees and keeps it inside this
 * view's bounds. For quarter turns, measure and layout swap width and height. dispatchDraw shifts
 * the canvas and then rotates it, and dispatchTouchEvent runs touches back through the inverse of
 * that transform, so the child gets points in its own unrotated space. setRotate stores the angle
 * and asks for a new layout; other children are never measured or laid out.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.wdiget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Draws, measures, lays out and dispatches touches to its first child rotated by the set angle.
 */
class RotateLayout : ViewGroup {

    private var mRotation: Int = 0

    private val mMatrix = Matrix()

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr)

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        when (mRotation) {
            // Canvas rotation is clockwise, so a child point (x, y) would land at (-y, x);
            // shifting by the width brings it back into view at (width - y, x).
            90 -> canvas.translate(width.toFloat(), 0f)
            180 -> canvas.translate(width.toFloat(), height.toFloat())
            270 -> canvas.translate(0f, height.toFloat())
        }
        canvas.rotate(mRotation.toFloat())
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) {
            return
        }
        val width = r - l
        val height = b - t
        val child = getChildAt(0)
        // For quarter turns the child gets swapped sizes: a 1080x400 layout gives a 400x1080
        // child, which fills the view once rotated. Any other angle leaves the child's earlier
        // layout unchanged.
        when (mRotation) {
            0, 180 -> {
                child.layout(0, 0, width, height)
            }
            90, 270 -> {
                child.layout(0, 0, height, width)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val child = getChildAt(0)
        when (mRotation) {
            90, 270 -> {
                // The specs are swapped so the child is limited in its rotated orientation, and
                // its size is swapped back for this view.
                child.measure(heightMeasureSpec, widthMeasureSpec)
                setMeasuredDimension(child.measuredHeight, child.measuredWidth)
            }
            else -> {
                child.measure(widthMeasureSpec, heightMeasureSpec)
                setMeasuredDimension(child.measuredWidth, child.measuredHeight)
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val point = floatArrayOf(event.x, event.y)
        // Touch points are taken back through the inverse of the drawing transform before any
        // child sees them.
        when (mRotation) {
            90 -> mMatrix.setTranslate(-width.toFloat(), 0f)
            180 -> mMatrix.setTranslate(-width.toFloat(), -height.toFloat())
            270 -> mMatrix.setTranslate(0f, -height.toFloat())
            else -> mMatrix.reset()
        }
        // This is the inverse of dispatchDraw: undo the shift, then rotate the other way. At 90
        // with width 1080, a touch at (1000, 50) becomes (50, 80) in the child.
        mMatrix.postRotate(-mRotation.toFloat())
        mMatrix.mapPoints(point)
        event.setLocation(point[0], point[1])
        return super.dispatchTouchEvent(event)
    }

    fun setRotate(rotation: Int) {
        mRotation = when (rotation) {
            // 逆时针转动了90，应该顺时针转270
            90 -> 270
            270 -> 90
            else -> rotation
        }
        requestLayout()
    }
}
