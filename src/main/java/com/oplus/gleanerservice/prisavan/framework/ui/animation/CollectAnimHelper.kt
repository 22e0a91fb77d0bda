/*
 * Plays the start-of-collection animation and then schedules the follow-up steps that depend on
 * the kind of collection. startPlay sets the playing flag and checks the keyguard. A locked screen
 * gets a full activity and an unlocked one gets an overlay window, and both paths carry the same
 * end-of-animation handling. When either animation reports its end, two independent delayed tasks
 * run. At 150 ms a preprocessing fluid-cloud state is shown for a one-shot collection that is
 * still running, and at 500 ms the collection manager is told the animation has finished, but only
 * for continuous recording.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation

import android.app.KeyguardManager
import android.content.Context
import camera.DelayedRunner.postDelayed
import collect.animation.AnimCallback
import collect.animation.CollectAnimWindow
import com.coloros.commons.LogUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.CollectFluidCloud
import datacollect2.DataCollectManager
import java.util.concurrent.atomic.AtomicBoolean
import app.prisavan.tracking.ScreenMode

object CollectAnimHelper {
    private const val TAG = "CollectAnimHelper"
    /**
     * Set to true at the start of every startPlay call, before either display path is chosen; the
     * atomic wrapper lets other threads read it without a lock.
     */
    var playing = AtomicBoolean(false)
    var pendingFinish = AtomicBoolean(false)

    /**
     * The defaults make a plain call a normal, one-shot, non-large-screen collection with no
     * window info; some arguments reach only one branch, so the caller cannot know in advance
     * which of them will be used.
     */
    fun startPlay(
        context: Context,
        triggerType: TriggerType,
        fastCollect: Boolean = false,
        activityName: String = "",
        windowInfo: OplusWindowInfo? = null,
        continuousRecord: Boolean = false,
        largeScreenNoteType: ScreenMode  = ScreenMode.NO_LARGE_SCREEN
    ) {
        LogUtil.d(TAG, "startPlay, largeScreenNoteType： $largeScreenNoteType  windowInfo: $windowInfo")
        playing.set(true)

        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Locked goes to the activity path, which uses activityName but drops windowInfo and
        // largeScreenNoteType; unlocked goes to the window path, which uses those two and drops
        // activityName.
        if (km.isKeyguardLocked) {
            showActivity(
                context,
                triggerType,
                activityName,
                fastCollect,
                continuousRecord
            )
        } else {
            showWindow(
                context,
                triggerType,
                fastCollect,
                windowInfo,
                continuousRecord,
                largeScreenNoteType
            )
        }
    }

    private fun showWindow(
        context: Context,
        triggerType: TriggerType,
        fastCollect: Boolean,
        windowInfo: OplusWindowInfo?,
        continuousRecord: Boolean,
        largeScreenNoteType: ScreenMode
    ) {
        LogUtil.d(TAG, "showAnimationWindow： start")
        // The trailing lambda is the completion callback, so everything inside runs only after the
        // window animation reports its end.
        CollectAnimWindow(context, fastCollect, windowInfo, largeScreenNoteType).show(triggerType) {
            LogUtil.d(TAG, "showAnimationWindow： anim callback")
            // Checked after the delay rather than when scheduled, so a collection that stopped
            // during those 150 ms shows no fluid cloud; continuous recordings never show it here.
            postDelayed(150) {
                if (!continuousRecord && DataCollectManager.getInstance().isCollecting) {
                    CollectFluidCloud.PreprocessState().show()
                }
            }
            // The two delays are independent, and continuousRecord makes exactly one of them act:
            // true fires only this one, and false fires only the 150 ms one if still collecting.
            postDelayed(500) {
                if (continuousRecord) {
                    LogUtil.d(TAG, "showAnimationWindow： setAnimationFinished status")
                    DataCollectManager.getInstance().setAnimationFinished()
                }
            }
        }
    }

    private fun showActivity(
        context: Context,
        triggerType: TriggerType,
        activityName: String,
        fastCollect: Boolean,
        continuousRecord: Boolean
    ) {
        LogUtil.d(TAG, "showAnimationActivity： start")
        // Mirrors the window path's completion handling step for step; a change to the delays or
        // conditions must be made in both callbacks to keep the locked and unlocked behaviour the
        // same.
        CollectAnimationActivity.start(context, triggerType, activityName, object : AnimCallback {
            override fun onFinish() {
                LogUtil.d(
                    TAG,
                    "showAnimationActivity： KeyguardLocked, anim callback"
                )
                postDelayed(150) {
                    if (!continuousRecord && DataCollectManager.getInstance().isCollecting) {
                        CollectFluidCloud.PreprocessState().show()
                    }
                }
                postDelayed(500) {
                    if (continuousRecord) {
                        LogUtil.d(TAG, "showAnimationActivity： setAnimationFinished status")
                        DataCollectManager.getInstance().setAnimationFinished()
                    }
                }
            }
        }, fastCollect)
    }
}
