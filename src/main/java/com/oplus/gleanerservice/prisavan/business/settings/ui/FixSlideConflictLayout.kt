/*
 * Card-list item layout that hands a gesture to its children once the pointer's total sideways
 * travel exceeds its total vertical travel. ACTION_DOWN clears the running sums and records the
 * start point, and each ACTION_MOVE adds the absolute deltas and compares the sums. Every other
 * action, and any move where vertical travel is equal or larger, goes to the superclass.
 */
package com.oplus.gleanerservice.prisavan.business.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.coloros.commons.LogUtil
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout
import kotlin.math.abs

/**
 * 累计横向滑动距离大于纵向滑动距离时不拦截触摸事件，交给子控件处理。
 */
class FixSlideConflictLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0
) : COUICardListSelectedItemLayout(context, attrs, defStyleRes) {

    /**
     * Sums of absolute movement per axis since the last ACTION_DOWN: the path length, not the net
     * offset, so back-and-forth motion keeps adding up.
     */
    private var xDistance = 0f
    private var yDistance = 0f
    /**
     * Pointer position from the previous event, used to compute the delta of the next move.
     */
    private var lastX: Float = 0f
    private var lastY: Float = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Resetting here keeps totals from an earlier gesture out of the new comparison.
                xDistance = 0f
                yDistance = 0f
                lastX = ev.x
                lastY = ev.y
                super.onInterceptTouchEvent(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                val curX = ev.x
                val curY = ev.y
                xDistance += abs(curX - lastX)
                yDistance += abs(curY - lastY)
                lastX = curX
                lastY = curY

                LogUtil.logDebug(TAG, "onInterceptTouchEvent, xDistance:$xDistance, yDistance:$yDistance")
                // Example: moves (0,0)→(5,2)→(8,6) give x=5+3=8 and y=2+4=6, so 8>6 returns false
                // at once and skips super; if later moves make y catch up, super is consulted
                // again.
                if (xDistance > yDistance) {
                    return false
                }
                super.onInterceptTouchEvent(ev)
            }

            else -> super.onInterceptTouchEvent(ev)
        }
    }

    companion object {
        private const val TAG = "FixSlideConflictLayout"
    }
}
