/*
 * Overlay window for the collection animation, cropped to the source window in floating-window or
 * split-screen mode. show builds a CollectAnimator whose start callback adds the animation view at
 * the reported rotation and whose end callback removes it. It then plays the animator with the
 * caller's callback. Cropping happens in applyLayoutParams, which BaseAnimWindow.addView calls
 * when the animator starts.
 */
package collect.animation

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.prisavan.tracking.ScreenMode
import app.prisavan.tracking.TabletSplitUtil
import com.coloros.commons.LogUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType

internal class CollectAnimWindow(
    context: Context,
    private val quick: Boolean,
    private val windowInfo: OplusWindowInfo?,
    private val largeScreenNoteType: ScreenMode
) : BaseAnimWindow(context) {

    override fun applyLayoutParams(layoutParams: WindowManager.LayoutParams): WindowManager.LayoutParams {
        // A floating window uses its frame, and split screen uses TabletSplitUtil's crop rect. Any
        // other mode, or a null windowInfo, gives null.
        val cropRect = when (largeScreenNoteType) {
            ScreenMode.FLOATING_WINDOW -> windowInfo?.mFrame
            ScreenMode.SPLIT_SCREEN -> windowInfo?.let { TabletSplitUtil.getCropRect(context, it) }
            else -> null
        }
        LogUtil.logDebug(TAG, "cropRect:$cropRect")
        // The window is placed at the rect's top-left with the rect's size. For example, a rect
        // (100, 200, 700, 1400) gives x=100, y=200, width 600 and height 1200.
        // FLAG_LAYOUT_NO_LIMITS lets the window be placed outside the screen bounds.
        val updateCropParams = cropRect?.run {
            layoutParams.gravity = Gravity.START or Gravity.TOP
            layoutParams.x = left
            layoutParams.y = top
            layoutParams.width = width()
            layoutParams.height = height()
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            layoutParams
        }
        // Without a crop rect the base params are used unchanged, which leaves the overlay full
        // screen.
        return updateCropParams ?: super.applyLayoutParams(layoutParams)
    }

    fun show(type: TriggerType, callback: () -> Unit) {
        LogUtil.logDebug(TAG, "onShow")
        CollectAnimator(
            context,
            type,
            { contentView: View, screenRotate: Int ->
                LogUtil.logDebug(TAG, "anim start screenRotate：$screenRotate")
                addView(contentView, screenRotate)
            },
            { contentView: View ->
                LogUtil.logDebug(TAG, "anim end")
                removeView(contentView)
            },
            quick,
            windowInfo,
            largeScreenNoteType
        ).play(callback)
    }

    companion object {
        const val TAG = "CollectAnimWindow"
    }
}
