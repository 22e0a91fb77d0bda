/*
 * Keeps at most one live voice collection animation and routes countdown, audio and stop events to
 * whichever UI registered for it. startPlay creates a new state keyed by elapsed-realtime
 * nanoseconds, stops any previous one, and then launches an activity or window with that id. The
 * UI later calls bindListener with the same id, so a UI from a replaced request cannot attach.
 * Every read and write of currentAnim happens under this object's monitor.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation.voice

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import com.coloros.commons.LogUtil
import app.prisavan.tracking.KeyLogTrack

internal object VoiceCollectAnimHelper {

    private const val TAG = "VoiceCollectAnimHelper"

    /**
     * Null when idle or after a stop; replaced by each startPlay.
     */
    private var currentAnim: AnimState? = null

    fun startPlay(
        context: Context,
        isScreenOff: Boolean,
        activityName: String
    ) {
        KeyLogTrack.logAnimationStart()
        val animState = AnimState()
        /*只保留最新的请求的动画*/
        synchronized(this@VoiceCollectAnimHelper) {
            // The previous animation's listener gets onStop(false) before it is replaced; if it
            // never bound a listener, it is dropped silently.
            currentAnim?.run {
                LogUtil.w(TAG, "startPlay, currentAnim($animId) not null! stopAnim.")
                listener?.onStop(false)
            }

            currentAnim = animState
        }

        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        LogUtil.d(TAG, "startPlay, isKeyguardLocked:${km.isKeyguardLocked}")
        if (km.isKeyguardLocked) {
            // The UI is launched outside the lock; it learns its id from this call and must bind
            // later to get events.
            VoiceCollectAnimActivity.Launcher.start(context, animState.animId, activityName, isScreenOff)
        } else {
            VoiceCollectAnimWindow(context, animState.animId, isScreenOff).show()
        }
    }

    @Synchronized
    fun bindListener(animId: Long, animUpdateListener: AnimUpdateListener): Boolean {
        val curr = currentAnim
        if (curr != null && curr.animId == animId) {
            curr.listener = animUpdateListener
            return true
        }
        return false
    }

    private class AnimState {
        /**
         * Taken once when the state is built, and used as the identity that is compared in
         * bindListener and stopAnimIfCurrent.
         */
        val animId: Long = SystemClock.elapsedRealtimeNanos()
        var listener: AnimUpdateListener? = null
    }

    @Synchronized
    fun stopAnimIfCurrent(animId: Long) {
        val curr = currentAnim
        if (curr != null && curr.animId == animId) {
            currentAnim = null
        }
    }

    @Synchronized
    fun countDown(timeSeconds: Int) {
        LogUtil.i(TAG, "countDown:$timeSeconds")
        // Events sent before a listener binds, or after a stop, are dropped without error.
        currentAnim?.listener?.onCountDown(timeSeconds)
    }

    @Synchronized
    fun feedAudio(audioData: ShortArray, volume: Float) {
        currentAnim?.listener?.onAudio(audioData, volume)
    }

    @Synchronized
    fun stopAnim(byNavigationKey: Boolean = false) {
        LogUtil.d(TAG, "stopAnim")
        currentAnim?.listener?.onStop(byNavigationKey)
        currentAnim = null
    }

    interface AnimUpdateListener {
        fun onCountDown(timeSeconds: Int)

        fun onAudio(audioData: ShortArray, volume: Float)

        fun onStop(byNavigationKey: Boolean)
    }
}
