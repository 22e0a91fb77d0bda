/*
 * Finds the pixel radius of each screen corner, first from a display system property scaled to the
 * current resolution, then from the window insets. Both sources yield four ints indexed by the
 * RoundedCorner position constants (top-left, top-right, bottom-right, bottom-left). An inset
 * corner that is absent counts as 0.
 */
package app.prisavan.tracking

import android.content.Context
import android.view.RoundedCorner
import android.view.WindowManager
import com.coloros.commons.ScreenUtil
import com.oplus.wrapper.os.SystemProperties
import kotlin.math.min
import kotlin.math.roundToInt

object ScreenCornerHelper {
    @JvmStatic
    fun getRoundedCornerRadii(context: Context): IntArray? {
        var cornersInSet: IntArray? = null
        // On an unfolded fold device whose folding mode is 0, the secondary display's property is
        // read instead.
        if (ScreenUtil.isFoldDeviceUnfolded(context) && ScreenUtil.getFoldingMode(context) == 0) {
            cornersInSet = getCornerRadiusFromProp(
                context,
                "ro.oplus.display.secondary.rc.size"
            )
        } else {
            cornersInSet = getCornerRadiusFromProp(context, "ro.oplus.display.rc.size")
        }

        if (cornersInSet == null) {
            val windowMetrics = (context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets
            cornersInSet = intArrayOf(
                ((insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT))?.radius ?: 0),
                ((insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT))?.radius ?: 0),
                ((insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT))?.radius ?: 0),
                ((insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT))?.radius ?: 0)
            )
        }

        return cornersInSet
    }

    /**
     * Returns null for an unset or empty property or for fewer than four comma-separated fields;
     * fields past the fourth are ignored, and a non-integer field makes toInt throw.
     */
    private fun getCornerRadiusFromProp(context: Context, rcPropName: String?): IntArray? {
        val rccValue = SystemProperties.get(rcPropName)
        if (rccValue == null || rccValue.isEmpty()) {
            return null
        }

        val rc = rccValue.split(",")
        if (rc.size < 4) {
            return null
        }

        val radii = IntArray(4)
        val scale = getScreenScale(context)
        // Map the comma-separated property values onto RoundedCorner positions
        radii[RoundedCorner.POSITION_TOP_LEFT] = (rc[0].toInt() * scale).roundToInt()
        radii[RoundedCorner.POSITION_TOP_RIGHT] = (rc[2].toInt() * scale).roundToInt()
        // The middle two fields are crossed relative to the array order: field 1 is bottom-left
        // and field 2 is top-right.
        radii[RoundedCorner.POSITION_BOTTOM_LEFT] = (rc[1].toInt() * scale).roundToInt()
        radii[RoundedCorner.POSITION_BOTTOM_RIGHT] = (rc[3].toInt() * scale).roundToInt()
        return radii
    }

    /**
     * Ratio of the current short side to the widest physicalWidth among supported modes; the fold
     * starts at the short side, so the ratio never exceeds 1. Example: a short side of 1080 and a
     * widest mode of 1440 give 0.75, so a property value of 100 becomes 75.
     */
    private fun getScreenScale(context: Context): Float {
        val res = ((context.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager)).defaultDisplay
        val cWidth: Int = min(res.width, res.height)

        val widthMax: Int = res.supportedModes.fold(cWidth) { acc, element ->
            if (element.physicalWidth > acc) element.physicalWidth else acc
        }

        return cWidth.toFloat() / widthMax
    }
}
