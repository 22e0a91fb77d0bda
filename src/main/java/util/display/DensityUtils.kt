/*
 * Converts dp to pixels with the system density, rounding: 10dp at 2.75 gives 28.
 */
package util.display

import android.content.res.Resources

object DensityUtils {
    private val density: Float = Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * density + 0.5f).toInt()
    }
}
