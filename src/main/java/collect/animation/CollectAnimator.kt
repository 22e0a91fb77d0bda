/*
 * Drives a COE scene animation for collection and hands device-specific choices to a
 * CollectAnimConfigurator. The configurator is created in prepareAnimationAsync and kept in a
 * lateinit field, so the render config, asset file, corner setting, scene list and end hook all
 * need that call to have happened first. Fold or large-screen devices get LargeScreenConfigurator,
 * horizontal ones HorizontalConfigurator and all others VerticalConfigurator. With a destination
 * window, the COE view is wrapped in a FrameLayout clipped to that window's rounded corners.
 */
package collect.animation

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import app.prisavan.animation.CollectAnimConfigurator
import app.prisavan.animation.HorizontalConfigurator
import app.prisavan.animation.LargeScreenConfigurator
import app.prisavan.animation.VerticalConfigurator
import app.prisavan.tracking.ScreenMode
import com.coloros.commons.LogUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.vfxsdk.naive.parse.COERenderer
import com.oplus.vfxsdk.naive.parse.COEView
import kotlinx.coroutines.delay

internal class CollectAnimator(
    context: Context,
    triggerType: TriggerType,
    start: (contentView: View, screenRotate: Int) -> Unit,
    end: (contentView: View) -> Unit,
    isFastCollect: Boolean,
    desWindowInfo: OplusWindowInfo?,
    largeScreenNoteType: ScreenMode = ScreenMode.NO_LARGE_SCREEN
) : BaseCollectAnimator(
    context, triggerType, start, end, isFastCollect, desWindowInfo, largeScreenNoteType
) {
    /**
     * Reading this before prepareAnimationAsync throws UninitializedPropertyAccessException.
     */
    private lateinit var animConfigurator: CollectAnimConfigurator

    override fun onPlayFinished(context: Context) {
        animConfigurator.onAnimEnd(context)
    }

    override fun onCoeViewReady(coeView: COEView) {
        animConfigurator.applyRenderConfig(coeView)
    }

    override suspend fun prepareAnimationAsync() {
        animConfigurator = createAnimConfigurator()
        LogUtil.logDebug(
            TAG,
            "onStartPrepare, triggerType:$triggerType, isFastCollect:$isFastCollect, animConfigurator:$animConfigurator"
        )
    }

    /**
     * Scenes play in list order: each one is rewound to 0 and then played. A positive second value
     * suspends for that many milliseconds before the next scene starts. For example, [(a, 300),
     * (b, 0)] plays a, waits 300 ms, plays b and then returns at once.
     */
    override suspend fun renderAnimationAsync(coeRenderer: COERenderer) {
        val animList = animConfigurator.getSceneList()
        // play coe anim
        for (animData in animList) {
            LogUtil.logDebug(TAG, "playCoeAnim, anim: ${animData.first}, delay:${animData.second}")
            coeRenderer.seekAnimTo(animData.first, 0f)
            coeRenderer.playAnim(animData.first)
            // animator delay
            if (animData.second > 0) {
                delay(animData.second)
            }
        }
    }

    private fun createAnimConfigurator(): CollectAnimConfigurator {
        // MAGIC_KEY and VOICE_RECORD triggers count as voice types.
        val isVoiceType = triggerType == TriggerType.MAGIC_KEY || triggerType == TriggerType.VOICE_RECORD
        val animConfigurator = when {
            // The fold or large-screen check is tested first, so it wins over orientation. Whether
            // a destination window is absent is passed on as a flag.
            isFoldDevice || isLargeScreen ->
                LargeScreenConfigurator(context, isFastCollect, isVoiceType, destWindowInfo == null, rotation)
            isHorizontal -> HorizontalConfigurator(context, isFastCollect, isVoiceType)
            else -> VerticalConfigurator(context, isFastCollect, isVoiceType)
        }
        return animConfigurator
    }

    override fun createContentView(coeView: COEView): View {
        // With no destination window, the COE view itself is the content and gets no rounded
        // clipping.
        return if (destWindowInfo == null) coeView else {
            FrameLayout(context).apply {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // The radius falls back to 0 when none is known. For example, a radius of
                        // 40 gives an outline radius of 36.
                        val cornerRadius = CornerRadiusHelper.getCornerRadius(destWindowInfo) ?: 0f
                        // Hardcode scale
                        val outlineRadius = cornerRadius * 0.9f
                        LogUtil.logDebug(TAG, "createContentView, window radius: $cornerRadius, outlineRadius:$outlineRadius")
                        outline.setRoundRect(0, 0, view.width, view.height, outlineRadius)
                        view.clipToOutline = true
                    }
                }
                addView(coeView)
            }
        }
    }

    // Configuration that varies by device type
    override fun getAnimAssetFile(): String {
        return animConfigurator.getConfigFileName()
    }

    // Configuration that varies by device type
    override fun setupRoundedCorner(windowInfo: OplusWindowInfo?): Pair<String, Any> {
        // The !! throws NullPointerException if the configurator returns null for this window.
        return animConfigurator.getCornerRadiusSetting(windowInfo)!!
    }

    // Configuration that varies by device type
    override fun getLastAnimName(): String {
        val animList = animConfigurator.getSceneList()
        // Returns the last scene's name. An empty list throws IllegalArgumentException.
        require(animList.isNotEmpty()) { "animList can not be empty" }
        return animList.last().first
    }

    /**
     * Fast collect gives 0. Otherwise a raw sound resource is returned: flash_tablet_split for
     * large screens, flash for all others.
     */
    override fun getSoundDuration(): Int {
        return when {
            isFastCollect -> 0
            isLargeScreen -> R.raw.flash_tablet_split
            else -> R.raw.flash
        }
    }

    companion object {
        const val TAG = "CollectAnimator"
    }
}
