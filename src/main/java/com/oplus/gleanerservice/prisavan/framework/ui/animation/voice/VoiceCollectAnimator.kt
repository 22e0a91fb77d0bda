/*
 * Drives a voice-collection animation view from updates that VoiceCollectAnimHelper pushes for one
 * animation id. play() registers this object as the listener, then builds the VoiceAnimView on the
 * main thread and hands it to the callback. Countdown and audio updates reach that view once it
 * exists. onStop plays the stop animation before reporting completion, and release() cancels
 * pending work and detaches from the helper.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation.voice

import android.content.Context
import android.view.View
import app.extension.resumeIfActive
import com.coloros.commons.LogUtil
import voice.anim.VoiceAnimView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class VoiceCollectAnimator(
    private val context: Context,
    private val animId: Long,
    private val isScreenOff: Boolean,
    private val onAnimatorCallback: AnimatorCallback
) : VoiceCollectAnimHelper.AnimUpdateListener {

    companion object {
        private const val TAG = "VoiceCollectAnimator"
        private const val STOP_ANIM_TIMEOUT = 2000L
    }

    /**
     * The Main dispatcher keeps view creation and updates on the UI thread, and SupervisorJob
     * stops one failing launch from cancelling the others until release() cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Assigned only at the end of play()'s coroutine, so updates that arrive earlier are dropped
     * by the null-safe calls.
     */
    private var view: VoiceAnimView? = null


    override fun onCountDown(timeSeconds: Int) {
        view?.countDown(timeSeconds)
    }


    override fun onStop(byNavigatorKey: Boolean) {
        LogUtil.logDebug(TAG, "stopAnim")
        // If release() cancels the scope during the wait, onAnimationFinished is never reported.
        scope.launch {
            view?.let {
                onAnimatorCallback.onViewAttached(it)
                playRecordStopAnim(it, byNavigatorKey)
                onAnimatorCallback.onAnimationFinished(it)
            }
        }
    }

    override fun onAudio(audioData: ShortArray, volume: Float) {
        view?.onAudioData(audioData, volume)
    }

    fun release() {
        scope.cancel()
        VoiceCollectAnimHelper.stopAnimIfCurrent(animId)
        view?.removeAllViews()
        view = null
    }

    fun play(): Boolean {
        LogUtil.logDebug(TAG, "play")
        // A false result means no view is created and no callback fires.
        if (!VoiceCollectAnimHelper.bindListener(animId, this)) {
            LogUtil.logInfo(TAG, "play: bindAnimUpdateListener failed")
            return false
        }

        scope.launch {
            val voiceAnimView = VoiceAnimView(context, isScreenOff)
            voiceAnimView.setOnViewNotRemovedCallback {
                onAnimatorCallback.onViewRemovedCallback(voiceAnimView)
            }
            onAnimatorCallback.onViewDetached(voiceAnimView)
            voiceAnimView.playKeyPressedAnim()
            view = voiceAnimView
        }
        return true
    }

    // Waits for the stop animation to report completion, giving up after the timeout
    private suspend fun playRecordStopAnim(view: VoiceAnimView, byNavigationKey: Boolean) =
            withTimeoutOrNull(STOP_ANIM_TIMEOUT) {
                // Yields true when the view's completion callback arrives first, or null from
                // withTimeoutOrNull after 2000 ms. onStop ignores which one it got, so a missing
                // callback delays the finish by at most two seconds.
                suspendCancellableCoroutine<Boolean> { con ->
                    LogUtil.logDebug(TAG, "playRecordStopAnim")
                    view.playRecordStopAnim(byNavigationKey) {
                        LogUtil.logDebug(TAG, "playRecordStopAnim callback")
                        con.resumeIfActive(true)
                    }
                }
            }

    /**
     * play() passes the new view to onViewDetached. onStop passes it to onViewAttached and later
     * to onAnimationFinished. onViewRemovedCallback fires when the view reports it was not
     * removed.
     */
    interface AnimatorCallback {
        fun onViewAttached(view: View)
        fun onViewDetached(view: View)
        fun onAnimationFinished(view: View)
        fun onViewRemovedCallback(view: View)
    }

}
