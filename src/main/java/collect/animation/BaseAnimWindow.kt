/*
 * Adds and removes full-screen overlay views through WindowManager for the collection animations.
 * addView builds translucent application-overlay params that are neither focusable nor
 * touch-modal, pins them to a given rotation, lets subclasses reshape them through
 * applyLayoutParams and then adds the view. removeView reads the view's own layout params, so it
 * expects a view added by addView.
 */
package collect.animation

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.R

internal open class BaseAnimWindow(val context: Context) {
    companion object {
        const val TAG = "BaseAnimWindow"
    }

    /**
     * The WindowManager is fetched on first use, from the context given to the constructor.
     */
    protected val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    protected fun addView(contentView: View, screenRotate: Int) {
        val wLayoutParams =
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT
            )
        wLayoutParams.windowAnimations = R.style.noTransactionAnim
        wLayoutParams.title = "FlashMemoryAnimation"
        // The overlay's orientation is pinned to the rotation passed in, converted by
        // WindowUtils.convertRotation.
        wLayoutParams.screenOrientation = WindowUtils.convertRotation(screenRotate)
        val updatedParams = applyLayoutParams(wLayoutParams)
        windowManager.addView(contentView, updatedParams)
        LogUtil.logDebug(TAG, "addView:$contentView")
    }

    /**
     * This is a hook for subclasses; by default the params are returned unchanged, which keeps the
     * overlay full screen.
     */
    open fun applyLayoutParams(layoutParams: WindowManager.LayoutParams): WindowManager.LayoutParams {
        return layoutParams
    }

    protected fun removeView(contentView: View) {
        with(contentView.layoutParams) {
            // A view without WindowManager.LayoutParams skips the orientation reset and is removed
            // directly.
            if (this is WindowManager.LayoutParams) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                // 移除前先还原屏幕方向
                windowManager.updateViewLayout(contentView, this)
            }
        }
        windowManager.removeView(contentView)
        LogUtil.logDebug(TAG, "removeView:$contentView")
    }
}
