/*
 * Hosts the voice collection animation in a full-screen activity. It reads the animation id and
 * screen-off flag from the intent built by Launcher.start and drives a VoiceCollectAnimator with
 * them. It finishes itself when the animator refuses to play, reports that its view was removed,
 * or ends. Back navigation is swallowed twice, by an always-enabled dispatcher callback and by an
 * empty onBackPressed override. The animator is released when the activity is destroyed.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation.voice

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ui.animation.BaseAnimActivity

class VoiceCollectAnimActivity : BaseAnimActivity() {
    private lateinit var voiceCollectAnimator: VoiceCollectAnimator

    /**
     * Returns null when the launcher was given a null name, because start leaves the extra unset
     * in that case.
     */
    override fun getActivityName(): String? = intent.getStringExtra("activity_name")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered enabled, so back presses routed through the dispatcher stop here and are only
        // logged.
        onBackPressedDispatcher.addCallback(VoiceBackPressCallback())

        // The extra keys read here must stay equal to the Launcher constants; a missing id reads
        // as 0 and a missing flag as false.
        val animId = intent.getLongExtra("anim_id", 0)
        val isScreenOff = intent.getBooleanExtra("is_screen_off", false)

        LogUtil.d(TAG, "onCreate, animId: $animId")
        voiceCollectAnimator = VoiceCollectAnimator(
            this@VoiceCollectAnimActivity,
            animId,
            isScreenOff,
            object : VoiceCollectAnimator.AnimatorCallback {
                override fun onViewAttached(view: View) { }

                // The animator hands its view over here; the orientation is pinned to the rotation
                // at that moment before the view becomes the content, so a later rotation does not
                // relayout it mid-animation.
                override fun onViewDetached(view: View) {
                    val rotation = WindowUtils.convertRotation(WindowUtils.getRotation(this@VoiceCollectAnimActivity))
                    requestedOrientation = rotation
                    setContentView(view)
                }

                // Any report that the view was removed ends the activity, because there is nothing
                // left to show.
                override fun onViewRemovedCallback(view: View) {
                    LogUtil.w(TAG, "onViewNotRemoved")
                    finish()
                }

                override fun onAnimationFinished(view: View) {
                    finish()
                }
            }
        )
        // play returning false means no animation will run and no finishing callback can be
        // expected, so the activity closes at once instead of staying up empty.
        if (!voiceCollectAnimator.play()) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // voiceCollectAnimator is assigned in onCreate, so by the time onDestroy runs it is set.
        voiceCollectAnimator.release()
        LogUtil.d(TAG, "onDestroy")
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        /*disable exit via back*/
    }

    companion object Launcher {
        private const val TAG = "VoiceCollectAnimActivity"

        private const val EXTRA_ID = "anim_id"
        private const val EXTRA_TYPE = "is_screen_off"
        private const val EXTRA_ACTIVITY_NAME = "activity_name"

        fun start(
            context: Context,
            animId: Long,
            startActivityName: String?,
            isScreenOff: Boolean
        ) {
            val intent = Intent(context, VoiceCollectAnimActivity::class.java)
            // The flag is required because start may be called with a non-activity context, such
            // as the one startPlay receives.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(EXTRA_ID, animId)
            intent.putExtra(EXTRA_TYPE, isScreenOff)
            // A null name leaves the extra out, which getActivityName then reads back as null.
            startActivityName?.let {
                intent.putExtra(EXTRA_ACTIVITY_NAME, it)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Constructed enabled, so it consumes every dispatched back press; it only logs and never
     * disables itself.
     */
    class VoiceBackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            LogUtil.d(TAG, "OnBackPressedCallback.handleOnBackPressed")
        }
    }
}
