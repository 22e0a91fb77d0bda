/*
 * Shows the voice recording animation on a full-size surface view and drives a VoiceCoeAnimImpl
 * controller through the view's window lifecycle. Attaching stamps the start time, starts a
 * watchdog, starts the enter animation and takes focus for a back-key handler. When the enter
 * animation ends, the listener sets entered and starts the record animation. Stopping runs a fade
 * or the controller's exit animation, and both stamp animEndTime before calling back. The watchdog
 * and the back key use those stamps to report a view left attached too long.
 */
package voice.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.R
import app.prisavan.tracking.SimpleSoundPlayer
import app.prisavan.tracking.VibratorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VoiceAnimView(
    context: Context,
    isScreenOff: Boolean,
) : FrameLayout(context) {

    companion object {
        private const val TAG = "VoiceAnimView"
        private const val CHECK_NOT_REMOVED_INTERVAL = 1500L
        /**
         * Once the view has been attached longer than this many milliseconds, an attached view
         * counts as overdue.
         */
        private const val MAX_PLAY_DURATION_MILLS = 63000L
        private const val SOUND_END = R.raw.voice_note_end
    }

    /**
     * Main-thread scope for the watchdog and sound launches. SupervisorJob stops one failing child
     * from cancelling the others. The scope is cancelled on detach.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val animController: AnimController
    private val surfaceProvider: WaveSurface

    /**
     * Elapsed-realtime stamp of the end of the stop animation. A value of 0 means none has
     * finished, and the timeout check then ignores this stamp.
     */
    @Volatile
    private var animEndTime:Long = 0L
    private var playStartTime:Long = 0L

    /**
     * Set once the enter animation has ended. It decides whether the end sound plays.
     */
    @Volatile
    private var entered = false

    private var onViewNotRemovedCallback: ((View) -> Unit)? = null

    init {
        surfaceProvider = SurfaceViewWaveSurface()
        val view = surfaceProvider.createView(this)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        LogUtil.logDebug(TAG, "init, surfaceProvider createView:$view")

        animController = VoiceCoeAnimImpl(
            context = context,
            surfaceProvider = surfaceProvider,
            isScreenOff = isScreenOff,
            screenRotate = getScreenRotateAngle()
        )
        animController.setAnimListener(object : AnimController.AnimListener {
            override fun onEnterStart() {
                // This runs in its own scope, so cancelling scope on detach does not cancel it.
                CoroutineScope(Dispatchers.Main).launch { VibratorUtils.vibrateEffect(context, 1) }
            }

            override fun onEnterEnd() {
                LogUtil.logDebug(TAG, "onEnterEnd")
                entered = true
                animController.playRecordAnim()
            }
        })
    }

    /**
     * Converts the Surface rotation constant into degrees. Any other value gives 0.
     */
    private fun getScreenRotateAngle(): Int {
        val screenRotate = WindowUtils.getRotation(context)
        LogUtil.logDebug(TAG, "getScreenRotateAngle, screenRotate:$screenRotate")
        return when(screenRotate) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * True only while attached and when either the stop animation ended more than 2000 ms ago or
     * the view was attached more than MAX_PLAY_DURATION_MILLS ago. For example, animEndTime 10000
     * and now 12500 gives 2500 > 2000, which reports the view.
     */
    fun isNotRemovedFromWindowCorrectly(): Boolean {
        val playTimeOut = playStartTime > 0 && SystemClock.elapsedRealtime() - playStartTime > MAX_PLAY_DURATION_MILLS
        val timeExceeded = animEndTime > 0 && SystemClock.elapsedRealtime() - animEndTime > 2000L
        LogUtil.logDebug(TAG, "isNotRemovedFromWindowCorrectly, playTimeout:$playTimeOut, animEndTimeout:$timeExceeded")

        return (timeExceeded || playTimeOut) && isAttachedToWindow
    }

    fun playKeyPressedAnim() {
        LogUtil.logDebug(TAG, "playKeyPressedAnim")
        // Passed through the controller so the key animation starts only once the controller is
        // ready.
        animController.doWhenReadyForAnim({
            animController.startKeyAnim()
        })
    }

    fun playRecordStopAnim(stopByNavigationKey: Boolean, onAnimEnd: () -> Unit) {
        val orientation = context.resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

        LogUtil.logDebug(TAG, "playRecordStopAnim, isEnterEnd:$entered, stopByNavigationKey:$stopByNavigationKey, isLandscape:$isLandscape")

        // A navigation-key stop in landscape fades this whole view from 1 to 0 alpha over 200 ms
        // instead of using the controller's exit animation.
        if (stopByNavigationKey && isLandscape) {
            val alphaAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(200)
            alphaAnim.addUpdateListener { animation ->
                alpha = animation.animatedValue as Float
            }
            alphaAnim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    LogUtil.logDebug(TAG, "onAnimationEnd")
                    // Stamping before the callback starts the 2000 ms window that the watchdog
                    // checks.
                    animEndTime = SystemClock.elapsedRealtime()
                    onAnimEnd()
                }
            })
            alphaAnim.start()
        } else {
            animController.exitWithAnim {
                animEndTime = SystemClock.elapsedRealtime()
                onAnimEnd()
            }
        }

        // The end sound plays only after a finished enter animation, and it starts alongside the
        // stop animation rather than after it.
        if (entered) {
            playSound(SOUND_END)
        }
    }

    fun playSound(soundResId: Int) {
        scope.launch(Dispatchers.IO) {
            SimpleSoundPlayer(context, soundResId).play()
        }
    }

    fun startCheckViewNotRemoved() {
        // The first check waits one interval. Each pass then reports an overdue view through the
        // callback, and the loop stops once the view is detached.
        scope.launch {
            if (!isAttachedToWindow) {
                return@launch
            }
            delay(CHECK_NOT_REMOVED_INTERVAL)
            while (true) {
                if (isNotRemovedFromWindowCorrectly()) {
                    LogUtil.logErrorDetail(TAG, "checkViewNotRemove, isNotRemovedFromWindowCorrectly")
                    onViewNotRemovedCallback?.invoke(this@VoiceAnimView)
                }
                if (!isAttachedToWindow) break
                delay(CHECK_NOT_REMOVED_INTERVAL)
            }
        }
    }

    fun countDown(timeSeconds: Int) {
        LogUtil.logDebug(TAG, "countDown:$timeSeconds")
        animController.startCountDown(timeSeconds)
    }

    override fun onAttachedToWindow() {
        LogUtil.logDebug(TAG, "onAttachedToWindow")
        super.onAttachedToWindow()

        playStartTime = SystemClock.elapsedRealtime()
        startCheckViewNotRemoved()

        animController.startEnterAnim()

        setOnKeyListener(object : OnKeyListener {
            private var lastBackPressTime: Long = 0

            override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                LogUtil.logDebug(TAG, "OnKeyListener, keyCode:$keyCode, event.action:${event?.action}")
                // The back key is consumed on every action; only ACTION_UP triggers the handling.
                val isBackKey = keyCode == KeyEvent.KEYCODE_BACK
                if (isBackKey && event != null && event.action == KeyEvent.ACTION_UP) {
                    val curTime = SystemClock.elapsedRealtime()
                    // Presses within 1000 ms of the last handled one are consumed but ignored. For
                    // example, presses at 5000 and 5600 handle only the first.
                    if (curTime - lastBackPressTime > 1000) {
                        lastBackPressTime = curTime

                        val intent = Intent("com.coloros.colordirectservice.action.voice_collect.onBackPressed")
                        context.sendBroadcast(intent)


                        // A back press checks at once instead of waiting for the next watchdog
                        // pass.
                        if (isNotRemovedFromWindowCorrectly()) {
                            LogUtil.logErrorDetail(TAG, "OnKeyListener, onBackPressed, isNotRemovedFromWindowCorrectly")
                            onViewNotRemovedCallback?.invoke(this@VoiceAnimView)
                        }
                    }
                }
                return isBackKey
            }
        })

        // The view must hold focus for the key listener to receive the back key. The focus
        // highlight is disabled so nothing is drawn.
        defaultFocusHighlightEnabled = false
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        LogUtil.logDebug(TAG, "onConfigurationChanged:${newConfig?.orientation}")
        animController.onRotationChanged(getScreenRotateAngle())
    }

    override fun onDetachedFromWindow() {
        LogUtil.logDebug(TAG, "onDetachedFromWindow")

        // Releases the controller, then the surface it was given. Cancelling scope then ends the
        // watchdog at its next delay and drops sound launches that have not started yet.
        animController.release()
        surfaceProvider.release()

        scope.cancel()
        super.onDetachedFromWindow()
    }

    fun onAudioData(audioData: ShortArray, volume: Float) {
        animController.feedAudio(audioData, volume)
    }

    /**
     * Passing null removes the callback, so overdue checks only log.
     */
    fun setOnViewNotRemovedCallback(callback: ((View) -> Unit)?) {
        onViewNotRemovedCallback = callback
    }
}
