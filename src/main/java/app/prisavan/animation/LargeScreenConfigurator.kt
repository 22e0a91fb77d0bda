/*
 * Configures the large-screen animation, adding per-corner radii and a trigger position to the
 * shared base. Corner radii start from the window's radius and raise each corner that touches the
 * matching screen corner to at least the device radius. applyRenderConfig places the trigger point
 * beside the magic key, adjusted for rotation, or at a fixed point when the trigger was not a key.
 * Scene choice depends on quick mode and on whether the window is full screen.
 */
package app.prisavan.animation

import android.content.Context
import android.view.Surface
import app.prisavan.MagicKeyUtils
import collect.animation.CornerRadiusHelper
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.vfxsdk.naive.parse.COERenderer
import com.oplus.vfxsdk.naive.parse.COEView

/**
 * 大屏模式参数配置器
 *
 * 负责大屏模式下的所有参数配置：文件名、渲染尺寸、场景参数、时序配置、位置坐标、圆角配置
 */
class LargeScreenConfigurator(
    context: Context,
    isQuickAnim: Boolean,
    isTriggerByKey: Boolean,
    private val isFullScreen: Boolean,
    private val screenRotate: Int
) : BaseCollectAnimConfigurator(context, isQuickAnim, isTriggerByKey) {

    companion object {
        private const val TAG = "LargeScreenConfigurator"
        private const val COE_FILE_NAME = "OneFlash_LargeScreen_1765788217281.coz"
    }

    /**
     * 获取特殊圆角设置
     */
    override fun getCornerRadiusSetting(windowInfo: OplusWindowInfo?): Pair<String, Any>? {
        val defaultRadius = getDefaultCornerRadius()
        val radius = CornerRadiusHelper.getCornerRadius(windowInfo)

        // A missing window, a missing radius or a negative radius all give four equal default
        // corners.
        if (windowInfo == null || radius == null || radius < 0f) {
            return "g1Radius" to floatArrayOf(
                defaultRadius,
                defaultRadius,
                defaultRadius,
                defaultRadius
            )
        }

        // Frame edges are compared with the screen size by exact equality. For example, with
        // radius 20f and default 40f, a window spanning the full width with its top at 0 and its
        // bottom above the screen edge gets [40, 40, 20, 20].
        val screenWidth = ScreenUtil.getScreenWidth(context)
        val screenHeight = ScreenUtil.getScreenHeight(context)

        // 根据窗口位置调整四个角的圆角
        val leftTop = if (windowInfo.mFrame.left == 0 && windowInfo.mFrame.top == 0) {
            maxOf(radius, defaultRadius)
        } else {
            radius
        }
        val rightTop = if (windowInfo.mFrame.right == screenWidth && windowInfo.mFrame.top == 0) {
            maxOf(radius, defaultRadius)
        } else {
            radius
        }
        val rightBottom = if (windowInfo.mFrame.right == screenWidth && windowInfo.mFrame.bottom == screenHeight) {
            maxOf(radius, defaultRadius)
        } else {
            radius
        }
        val leftBottom = if (windowInfo.mFrame.left == 0 && windowInfo.mFrame.bottom == screenHeight) {
            maxOf(radius, defaultRadius)
        } else {
            radius
        }

        // The array order is left-top, right-top, right-bottom, left-bottom.
        return "g1Radius" to floatArrayOf(leftTop, rightTop, rightBottom, leftBottom)
    }

    override fun getConfigFileName(): String = COE_FILE_NAME

    override fun applyRenderConfig(coeView: COEView) {
        super.applyRenderConfig(coeView)
        // Without a renderer, no trigger position is written.
        val renderer = coeView.renderer ?: return
        LogUtil.logDebug(TAG, "adjustCoeAnimConfig, isTriggerByKey:$isTriggerByKey, screenRotate:$screenRotate")
        if (isTriggerByKey) {
            // 按键触发：根据按键位置设置触发坐标
            val context = coeView.context
            // The position is asserted non-null, so a missing key position throws here.
            val keyPair = MagicKeyUtils.getMagicKeyPosition(context)!!
            val isKeyOnRight = MagicKeyUtils.isOnRightSide()
            val screenHeight = ScreenUtil.getScreenHeight(context)
            // Takes the midpoint of the two key coordinates as a fraction of screen height and
            // flips it so it counts from the bottom. For example, a key spanning 800 to 1000 on a
            // 2000-pixel screen gives 1 - 900/2000 = 0.55.
            val posY = 1 - (keyPair.second + keyPair.first) / 2 / screenHeight

            LogUtil.logDebug(
                TAG,
                "adjustCoeAnimConfig, isKeyOnRight:$isKeyOnRight, keyPos:$keyPair, screenHeight:$screenHeight, posY:$posY"
            )

            // Rotation swaps the axes. At 90° posY 0.55 becomes x 0.45, and y is 1 when the key is
            // on the right. At 270° x stays 0.55, and y is 1 when the key is on the left. Other
            // rotations put x at the key's side and y at posY.
            val animPosition = when (screenRotate) {
                Surface.ROTATION_90 -> Pair(1f - posY, if (isKeyOnRight) 1f else 0f)
                Surface.ROTATION_270 -> Pair(posY, if (!isKeyOnRight) 1f else 0f)
                else -> Pair(if (isKeyOnRight) 1f else 0f, posY)
            }

            setCoeAnimTriggerPosition(renderer, animPosition.first, animPosition.second)
        } else {
            // 非按键触发：默认屏幕中心上方
            setCoeAnimTriggerPosition(renderer, 0.5f, -0.2f)
        }
    }

    override fun getSceneList(): List<Pair<String, Long>> {
        val sceneList = mutableListOf<Pair<String, Long>>()
        if (isQuickAnim) {
            // The quick mode has a single wave scene. The full mode waits 400 ms before the
            // closing scene, which depends on isFullScreen.
            sceneList.add("Scene02-1_Wave_V_Fold" to 0L)
        } else {
            sceneList.add("Scene02-1_V_Fold" to 400L)
            sceneList.add((if (isFullScreen) "Scene03_V_Fold" else "Scene03-Center_V_Fold") to 0L)
        }
        return sceneList
    }

    /**
     * 设置触发位置
     *
     * @param renderer COERenderer 实例
     * @param posX X 坐标（0-1）
     * @param posY Y 坐标（0-1）
     */
    fun setCoeAnimTriggerPosition(renderer: COERenderer, posX: Float, posY: Float) {
        LogUtil.logDebug(TAG, "setCoeAnimTriggerPosition, posX:$posX, posY:$posY")
        // The same coordinate is written under all three parameter names at renderer index 8.
        arrayOf("iPowerKeyPOS", "_HaloCenter", "_WaveCenter").forEach {
            renderer.setParameter(8, it, arrayOf(posX, posY))
        }
    }
}
