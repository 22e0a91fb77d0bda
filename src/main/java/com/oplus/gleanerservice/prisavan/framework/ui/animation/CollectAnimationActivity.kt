/*
 * Hosts one collect animation as its own activity. start packs the trigger type value, an activity
 * name, a quick flag and a callback into a new-task, cleared-task intent. onCreate unpacks these
 * and hands them to CollectAnimator together with two lambdas. One lambda sets the orientation and
 * content view when the animator supplies a view. The other resets the orientation and removes the
 * task. When playback completes, the callback's onFinish runs only for non-quick runs.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import app.extension.getSerializable
import app.prisavan.tracking.startActivityOrRequestOverlay
import collect.animation.AnimCallback
import collect.animation.CollectAnimator
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType

class CollectAnimationActivity : BaseAnimActivity() {

    /**
     * Held only between onCreate and onDestroy.
     */
    private var callBack: AnimCallback? = null

    private fun setOrientationAndView(view: View, screenRotate: Int) {
        // The rotation value from the animator is turned into a requested orientation before the
        // view is shown.
        requestedOrientation = WindowUtils.convertRotation(screenRotate)
        setContentView(view)
    }

    override fun getActivityName(): String? {
        // The base class reads this during its own onCreate, so the extra must be present when the
        // activity launches.
        return intent.getStringExtra("activity_name")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.logDebug(TAG, "onCreate")
        LogUtil.logDebug("AnimationActivityLog", "onCreate")
        // A missing extra defaults to 0, and TriggerType.fromValue maps that value.
        val triggerTypeValue = intent.getIntExtra("trigger_type", 0)
        val quickCollect = intent.getBooleanExtra("quick_collect", false)
        // Comes back null if the extra is missing, in which case onFinish is silently skipped.
        callBack = intent.getSerializable<AnimCallback>("call_back")
        val triggerType = TriggerType.fromValue(triggerTypeValue)
        CollectAnimator(
            this,
            triggerType,
            { view, screenRotate ->
                this@CollectAnimationActivity.setOrientationAndView(view, screenRotate)
            },
            {
                // The orientation lock set earlier is released before the whole task is removed.
                this@CollectAnimationActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                this@CollectAnimationActivity.finishAndRemoveTask()
            },
            quickCollect,
            null
        ).play {
            // Quick collects never call onFinish, even when a callback was passed.
            if (!quickCollect) {
                callBack?.onFinish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the callback here means a playback completion arriving after destroy invokes
        // nothing.
        callBack = null
    }

    companion object {
        private const val TAG = "CollectAnimationActivity"

        fun start(
            context: Context,
            triggerType: TriggerType,
            activityName: String,
            callBack: AnimCallback,
            fast: Boolean,
        ) {
            LogUtil.logDebug("AnimationActivityLog", "start")
            val intent = Intent(context, CollectAnimationActivity::class.java).apply {
                putExtra("trigger_type", triggerType.value)
                putExtra("activity_name", activityName)
                putExtra("quick_collect", fast)
                putExtra("call_back", callBack)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                // The current time in milliseconds gives every launch intent a distinct extra
                // value.
                putExtra("FORCE_NEW_INSTANCE", System.currentTimeMillis())
            }
            // The launch goes through the startActivityOrRequestOverlay extension rather than a
            // plain startActivity.
            context.startActivityOrRequestOverlay(intent)
        }
    }
}
