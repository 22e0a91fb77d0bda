/*
 * Configures the landscape animation: it picks the landscape COE file, pushes the screen size into
 * every scene's renderer parameters, and chooses scenes by quick versus full mode and by key
 * versus other triggers.
 */
package app.prisavan.animation

import android.content.Context
import com.coloros.commons.ScreenUtil
import com.oplus.vfxsdk.naive.parse.COEView

/**
 * 横屏模式参数配置器
 *
 * 负责横屏模式下的所有参数配置：文件名、渲染尺寸、场景参数、时序配置
 */
class HorizontalConfigurator(
    context: Context,
    isQuickAnim: Boolean,
    isTriggerByKey: Boolean
) : BaseCollectAnimConfigurator(context, isQuickAnim, isTriggerByKey) {

    companion object {
        const val COE_FILE_NAME = "OneFlash_Horizontal.coz"
    }

    override fun getConfigFileName(): String = COE_FILE_NAME

    override fun applyRenderConfig(coeView: COEView) {
        val context = coeView.context
        val screenWidth = ScreenUtil.getScreenWidth(context).toFloat()
        val screenHeight = ScreenUtil.getScreenHeight(context).toFloat()

        // 横屏模式需要特殊的分辨率设置，因为 9 个场景都需要
        for (sceneIndex in 0..8) {
            // Scene indices 0 through 8 each receive the screen width and height in pixels as
            // u_resolution. A null renderer skips every call.
            coeView.renderer?.setParameter(
                sceneIndex,
                "u_resolution",
                arrayOf(screenWidth, screenHeight)
            )
        }
    }

    override fun getSceneList(): List<Pair<String, Long>> {
        val sceneList = mutableListOf<Pair<String, Long>>()
        // The quick mode plays one wave scene with no interval. The full mode plays Scene02 and
        // moves to Scene03 after 400 ms.
        if (isQuickAnim) {
            sceneList.add((if (isTriggerByKey) "Scene02-2_Wave_H" else "Scene02-1_Wave_H") to 0L)
        } else {
            sceneList.add((if (isTriggerByKey) "Scene02-2_H" else "Scene02-1_H") to 400L)
            sceneList.add("Scene03_H" to 0L)
        }
        return sceneList
    }
}
