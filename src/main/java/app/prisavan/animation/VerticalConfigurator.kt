/*
 * Configures the portrait animation: the portrait COE file, a trigger height derived from the
 * magic key's position, and a scene sequence that depends on quick mode and the trigger source.
 * Unlike the large-screen variant, it sets only the vertical coordinate, with x fixed at 0.
 */
package app.prisavan.animation

import android.content.Context
import app.prisavan.MagicKeyUtils
import com.coloros.commons.LogUtil
import com.oplus.vfxsdk.naive.parse.COEView

/**
 * 竖屏模式参数配置器
 *
 * 负责竖屏模式下的所有参数配置：文件名、渲染尺寸、场景参数、时序配置、位置坐标
 */
class VerticalConfigurator(
    context: Context,
    isQuickAnim: Boolean,
    isTriggerByKey: Boolean,
) : BaseCollectAnimConfigurator(context, isQuickAnim, isTriggerByKey) {

    companion object {
        private const val TAG = "VerticalConfigurator"
        private const val COE_FILE_NAME = "OneFlash.coz"
    }

    override fun getConfigFileName(): String = COE_FILE_NAME

    override fun applyRenderConfig(coeView: COEView) {
        LogUtil.logDebug(TAG, "adjustCoeAnimConfig, isQuickAnim:$isQuickAnim")
        // Asserted non-null, so the call throws if no key position is available.
        val keyPair = MagicKeyUtils.getMagicKeyPosition(coeView.context)!!
        val screenHeight = coeView.context.resources.displayMetrics.heightPixels
        // Measured against the display's pixel height and flipped upward. For example, key bounds
        // 600 and 800 on a 2400-pixel display give 1 - 700/2400 ≈ 0.708.
        val posY = 1 - (keyPair.second + keyPair.first) / 2 / screenHeight

        // 竖屏模式只需要设置触发位置参数
        coeView.renderer?.setParameter(8, "iPowerKeyPOS", arrayOf(0f, posY))
    }

    override fun getSceneList(): List<Pair<String, Long>> {
        val sceneList = mutableListOf<Pair<String, Long>>()
        // The full mode starts with Scene01 and has a 400 ms interval only after the Scene02
        // variant. The quick mode plays one wave scene.
        if (isQuickAnim) {
            sceneList.add((if (isTriggerByKey) "Scene02-2_Wave_V" else "Scene02-1_Wave_V") to 0L)
        } else {
            sceneList.add("Scene01_V" to 0L)
            sceneList.add((if (isTriggerByKey) "Scene02-2_V" else "Scene02-1_V") to 400L)
            sceneList.add("Scene03_V" to 0L)
        }
        return sceneList
    }
}
