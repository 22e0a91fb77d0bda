/*
 * Reads window sizes from the WindowManager metrics. It returns the current window's width and
 * height as a two-item array, and the largest possible window bounds as a Rect placed at the
 * origin.
 */
package app.prisavan.tracking

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.view.WindowManager
import android.view.WindowMetrics

object WindowMetricsHelper {

    @JvmStatic
    fun getWindowSize(context: Context): IntArray {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
        val bounds: Rect = windowMetrics.bounds
        return intArrayOf(bounds.width(), bounds.height())
    }

    fun maximumBounds(windowManager: WindowManager): Rect {
        val maximumWindowMetrics = windowManager.maximumWindowMetrics
        val rect = maximumWindowMetrics.bounds
        val f = RectF(rect)
        // Keeps the width and height but moves the rectangle to 0,0; for example, bounds
        // (10,20,1090,2420) give Rect(0,0,1080,2400).
        return Rect(0, 0, f.width().toInt(), f.height().toInt())
    }
}
