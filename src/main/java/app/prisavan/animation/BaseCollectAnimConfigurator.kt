/*
 * Supplies the behaviour shared by every collect-animation configurator, leaving the file name and
 * scene list to subclasses. The corner setting prefers a radius derived from the window and
 * otherwise falls back to the device's first rounded-corner radius. The render step does nothing
 * unless overridden. When the animation ends, the quick variant shows a wait toast, guarded by the
 * shared pending-finish flag in CollectAnimHelper so that only one caller shows it.
 */
package app.prisavan.animation

import android.content.Context
import app.prisavan.tracking.ScreenCornerHelper
import collect.animation.CornerRadiusHelper
import android.widget.Toast
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.LocalToast
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ui.animation.CollectAnimHelper
import com.oplus.vfxsdk.naive.parse.COEView

abstract class BaseCollectAnimConfigurator(
    val context: Context,
    val isQuickAnim: Boolean,
    val isTriggerByKey: Boolean
) : CollectAnimConfigurator {

    companion object {
        private const val TAG = "BaseCollectAnimConfigurator"
    }

    /**
     * 获取默认圆角半径
     */
    fun getDefaultCornerRadius(): Float {
        val radii = ScreenCornerHelper.getRoundedCornerRadii(context)
        // Only the first radius in the array is used, and null or empty input gives 0f.
        return if (radii != null && radii.isNotEmpty()) {
            radii[0].toFloat()
        } else {
            0f
        }
    }

    override fun getCornerRadiusSetting(windowInfo: OplusWindowInfo?): Pair<String, Any>? {
        // If the helper returns null, the default is used. For example, a null window radius on a
        // device whose first radius is 96 yields "r" to 96f.
        val radius = CornerRadiusHelper.getCornerRadius(windowInfo) ?: getDefaultCornerRadius()
        LogUtil.logDebug(TAG, "getCornerRadiusSetting, radius:$radius")
        // 默认使用简单的统一圆角
        return "r" to radius
    }

    override fun applyRenderConfig(coeView: COEView) {}

    override fun onAnimEnd(context: Context) {
        LogUtil.logDebug(TAG, "onAnimEnd, isQuickAnim = $isQuickAnim, isTriggerByKey = $isTriggerByKey")
        // Only the quick animation reaches the toast; the full animation just logs.
        if (isQuickAnim) {
            val pendingFinish = CollectAnimHelper.pendingFinish
            // Only the call that first sets the pending finish flag shows the toast
            if (pendingFinish.compareAndSet(false, true)) {
                LocalToast.create(
                    context.applicationContext,
                    context.getString(R.string.waite_flash_complete),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
