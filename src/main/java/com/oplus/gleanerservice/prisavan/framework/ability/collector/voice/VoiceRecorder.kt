/*
 * Records one voice note on a private handler thread, guarded by audio focus and a countdown
 * limit, and reports the outcome to a ResultListener. startRecord and stopRecord only post work to
 * that thread, so the RecordState machine is read and written only there. Starting requests audio
 * focus and registers broadcast receivers and, on foldable devices, a settings observer; each of
 * these, like focus loss, can trigger stopRecord. The recording really begins 100 ms later unless
 * a stop arrived first. VoiceNoteRecordManager callbacks post back to the handler, and delivering
 * a result quits the thread, so each instance serves one recording.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.provider.Settings
import app.extension.decodeBase64Twice
import app.prisavan.tracking.VibratorUtils
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.coloros.commons.ThreadUtil
import com.oplus.gleanerservice.prisavan.framework.ui.VoiceRecordActivity
import com.oplus.gleanerservice.prisavan.framework.ui.animation.voice.VoiceCollectAnimHelper
import java.io.File
import java.lang.ref.WeakReference

/**
 * recordId is passed to VoiceNoteRecordManager.startRecord; an audioFocusHandleType equal to
 * "only_duck" selects ducking focus and suppresses VoiceRecordActivity, while any other value,
 * null included, takes the exclusive path.
 */
class VoiceRecorder(
    private val context: Context,
    private val recordId: String,
    private val audioFocusHandleType: String?,
) {
    /**
     * Set only once audio focus is granted, so anything delivered before that finds null and
     * reports nothing through it.
     */
    private var resultListener: ResultListener? = null
    private var folderModeObserver: ContentObserver? = null

    private val voiceNoteManagerLazy = lazy { VoiceNoteRecordManager(context) }
    private val audioManagerLazy = lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        onAudioFocusChanged(focusChange)
    }

    /**
     * Built once and reused, because abandonAudioFocusRequest in finishRecord must receive the
     * same request object that was granted; getFocusType is evaluated when this lazy first runs.
     */
    private val audioFocusRequestLazy = lazy {
        AudioFocusRequest.Builder(getFocusType())
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build()
            )
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusListener)
            .build()
    }

    private val abnormalStopReceiver = AbnormalStopReceiver(this)
    private val navigationKeyEventReceiver = NavigationKeyEventReceiver(this)
    /**
     * Read and written only from tasks running on handler, so no lock guards it.
     */
    private var state: RecordState = RecordState.Idle
    private val handlerThreadLazy = lazy {
        HandlerThread("VoiceRecorder").apply {
            start()
        }
    }

    /**
     * Reading handlerThreadLazy here starts the thread as soon as the recorder is constructed;
     * once quitThread has run, the looper takes no new messages and later posts are dropped.
     */
    private val handler = Handler(handlerThreadLazy.value.looper)

    // Stops the recording after 60 seconds; the last 10 seconds are shown as a countdown.
    private val countDownRunnable = object : Runnable {
        // Also read by the block given to ThreadUtil.runDelayed, which runs outside the handler
        // thread.
        @Volatile
        private var countDown = 60

        // First runs 600 ms after a successful start, then once per second, so the value goes 59,
        // 58 and so on and reaches 0, calling stopRecord, about 59.6 s after start. From 10 down
        // to 1 the value is handed to the animation, with a vibration only at 10.
        override fun run() {
            countDown--
            LogUtil.logDebug(TAG, "count down time:$countDown")
            if (countDown == 0) {
                stopRecord()
            } else if (countDown <= 10) {
                // The block reads countDown when it runs, not when it is posted.
                ThreadUtil.runDelayed {
                    if (countDown == 10) {
                        VibratorUtils.vibrateEffect(context, 308)
                    }
                    VoiceCollectAnimHelper.countDown(countDown)
                }
            }
            // Not rescheduled at 0; finishRecord also removes any pending run.
            if (countDown > 0) {
                handler.postDelayed(this, 1000)
            }

        }
    }

    @Synchronized
    fun startRecord(resultListener: ResultListener) {
        LogUtil.logDebug(TAG, "startRecord")
        handler.post {
            doStartRecord(resultListener)
        }
    }

    @Synchronized
    fun stopRecord() {
        LogUtil.logDebug(TAG, "stopRecord")
        handler.post {
            stopRecordOnHandler()
        }
    }

    private fun stopRecordOnHandler() {
        // A stop during the 100 ms prepare window only marks Stopped; startRecordOnHandler then
        // sees that and reports Cancelled.
        if (state == RecordState.Prepared) {
            LogUtil.logDebug(TAG, "stopRecord in Prepared.")
            state = RecordState.Stopped
        } else if (state == RecordState.Started) {
            LogUtil.logDebug(TAG, "voiceNoteRecordManager.stopRecord")
            voiceNoteManagerLazy.value.stopRecord()
        } else {
            LogUtil.logWarn(TAG, "stopRecord, state error:$state")
        }
    }

    /**
     * Runs 100 ms after doStartRecord. Any state other than Prepared abandons the start: Stopped
     * becomes Cancelled, anything else a Failure, and in both cases resources are released and
     * deliverResult quits the thread.
     */
    private fun startRecordOnHandler(resultListener: ResultListener) {
        if (state == RecordState.Prepared) {
            startRecordInner()
        } else {
            LogUtil.logInfo(TAG, "doStartRecord, state:$state")
            val cancelled = state == RecordState.Stopped
            finishRecord()
            resultListener.onStartResult(false)
            if (cancelled) {
                deliverResult(Result.Cancelled)
            } else {
                deliverResult(Result.Failure("State error: not Prepared"))
            }
        }
    }

    /**
     * Both transient and permanent loss stop the recording; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and
     * gains are ignored.
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            || focusChange == AudioManager.AUDIOFOCUS_LOSS
        ) {
            LogUtil.logInfo(TAG, "audio focus lost, stop record. change:$focusChange")
            stopRecord()
        }
    }

    private fun startRecordInner() {
        state = RecordState.Started
        LogUtil.logDebug(TAG, "startRecordInner, audioFocusHandleType:$audioFocusHandleType")
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // VoiceRecordActivity is launched only when the device is unlocked, the focus type is not
        // only_duck, and music is playing at that moment.
        if (!keyguardManager.isKeyguardLocked) {
            if (audioFocusHandleType != "only_duck") {
                if (audioManagerLazy.value.isMusicActive) {
                    LogUtil.logDebug(TAG, "startRecordInner, start VoiceRecordActivity")
                    ThreadUtil.runDelayed {
                        VoiceRecordActivity.start(context)
                    }
                }
            }
        }

        // A fresh accumulator per recording, filled from onVolume and copied into the Success
        // result.
        val volumeAccumulator = VolumeAccumulator()
        val startSuccess =
            voiceNoteManagerLazy.value.startRecord(recordId, maxRemainingSecond = 0, object :
                VoiceNoteRecordManager.Listener {
                // Releases everything on handler and reports onStartResult(false), but delivers no
                // Result and does not quit the thread.
                override fun onRecordStop(onError: Boolean, errMsg: String?) {
                    LogUtil.logDebug(TAG, "onRecordStop, onError:$onError, errMsg:$errMsg")
                    handler.post {
                        finishRecord()
                        resultListener?.onStartResult(false)
                    }
                }

                override fun onError(reason: String) {
                    LogUtil.logDebug(TAG, "onResult, onError:$reason")
                    handler.post {
                        deliverResult(Result.Failure(reason))
                    }
                }

                // Called on the manager's thread rather than posted to handler; VolumeAccumulator
                // locks only the list it shares with getVolumeList.
                override fun onVolume(
                    timeMillSeconds: Long,
                    audioData: ShortArray,
                    volume: Float
                ) {
                    volumeAccumulator.addVolume(volume)
                    VoiceCollectAnimHelper.feedAudio(audioData, volume)
                }

                override fun onFileResult(
                    file: File,
                    duration: Long,
                    asrFail: Boolean,
                    asrText: String,
                ) {
                    LogUtil.logDebug(
                        TAG,
                        "onResult, file:${file.path.decodeBase64Twice()}, duration:$duration, asrFail:$asrFail, asrText:${asrText.decodeBase64Twice()}"
                    )
                    // asrSucceed is the negation of asrFail; the volume list is copied when the
                    // posted block runs.
                    handler.post {
                        deliverResult(
                            Result.Success(
                                file,
                                duration,
                                !asrFail,
                                asrText,
                                volumeAccumulator.getVolumeList()
                            )
                        )
                    }
                }
            })

        // On success the first countdown tick is 600 ms away; on failure the full cleanup runs and
        // a Failure ends the thread.
        if (startSuccess) {
            resultListener?.onStartResult(true)
            handler.postDelayed(countDownRunnable, 600)
        } else {
            finishRecord()
            resultListener?.onStartResult(false)
            deliverResult(Result.Failure("start record failed"))
        }
    }

    /**
     * Runs on handler. A focus failure is reported straight to the argument because the field is
     * still unset, and nothing has been registered yet, so only the thread needs quitting.
     */
    private fun doStartRecord(resultListener: ResultListener) {
        LogUtil.logDebug(TAG, "doStartRecord")
        if (!requestAudioFocus()) {
            LogUtil.logWarn(TAG, "requestAudioFocus fail")
            resultListener.onStartResult(false)
            resultListener.onResult(Result.Failure("requestAudioFocus fail"))
            quitThread()
            return
        }

        this.resultListener = resultListener
        state = RecordState.Prepared
        abnormalStopReceiver.register(context)
        navigationKeyEventReceiver.register(context)
        val isFoldDevice = ScreenUtil.isFoldDevice(context)
        if (isFoldDevice) {
            // Any change to this global setting stops the recording; the observer's callbacks run
            // on handler.
            val foldModeChangeUri = Settings.Global.getUriFor("oplus_system_folding_mode")
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    LogUtil.logDebug(TAG, "foldModeObserver onChange, selfChange:$selfChange")
                    stopRecord()
                }
            }
            context.contentResolver.registerContentObserver(foldModeChangeUri, false, observer)
            folderModeObserver = observer
        }
        // The 100 ms delay is the window in which a stop only marks Stopped and the start ends as
        // Cancelled.
        handler.postDelayed({ startRecordOnHandler(resultListener) }, 100L)
    }

    /**
     * Receiver unregister failures are caught and logged, so calling this twice does not throw;
     * the fold observer reference is kept, not cleared.
     */
    private fun releaseReceivers() {
        abnormalStopReceiver.unregister(context)
        navigationKeyEventReceiver.unregister(context)
        folderModeObserver?.let { context.contentResolver.unregisterContentObserver(it) }
    }

    /**
     * "only_duck" maps to AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, which lets other audio keep playing
     * at reduced volume; any other value asks for exclusive transient focus.
     */
    private fun getFocusType(): Int {
        return if (audioFocusHandleType == "only_duck") {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        } else {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        }
    }

    /**
     * Delayed gain is disabled on the request, so only AUDIOFOCUS_REQUEST_GRANTED counts as
     * success and any other answer returns false.
     */
    private fun requestAudioFocus(): Boolean {
        val result = audioManagerLazy.value.requestAudioFocus(audioFocusRequestLazy.value)
        LogUtil.logDebug(TAG, "requestAudioFocus, type:${getFocusType()}, result:$result")
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Marks Stopped, drops receivers and observer, gives up focus, closes the activity and cancels
     * the countdown; it delivers no Result itself.
     */
    private fun finishRecord() {
        LogUtil.logInfo(TAG, "onRecordStop, state:$state")
        state = RecordState.Stopped
        releaseReceivers()
        audioManagerLazy.value.abandonAudioFocusRequest(audioFocusRequestLazy.value)
        ThreadUtil.runDelayed {
            VoiceRecordActivity.finishActive()
        }
        handler.removeCallbacks(countDownRunnable)
    }

    /**
     * The listener runs on handler before the quit, so no posted work that was due later runs
     * after it.
     */
    private fun deliverResult(result: Result) {
        resultListener?.onResult(result)
        quitThread()
    }

    /**
     * quitSafely still runs messages already due, but drops delayed ones such as a pending
     * countdown tick.
     */
    private fun quitThread() {
        LogUtil.logInfo(TAG, "quitThread")
        handlerThreadLazy.value.quitSafely()
    }

    /**
     * onStartResult reports whether recording began and onResult the final outcome; the recorder
     * calls both only from its handler thread.
     */
    interface ResultListener {
        fun onStartResult(recordStated: Boolean)
        fun onResult(result: Result)
    }


    private abstract class StopRecordReceiver(voiceRecorder: VoiceRecorder) :
        BroadcastReceiver() {
        /**
         * Held weakly, so a broadcast that arrives after the recorder has been collected does
         * nothing.
         */
        protected val voiceRecorderRef = WeakReference(voiceRecorder)

        protected fun stopRecorder() {
            voiceRecorderRef.get()?.stopRecord()
        }

        /**
         * unregisterReceiver throws when the receiver is not registered; that case is logged and
         * swallowed.
         */
        fun unregister(context: Context) {
            kotlin.runCatching {
                LogUtil.logDebug(TAG, "unregisterAbnormalStopReceiver")
                context.unregisterReceiver(this)
            }.onFailure {
                LogUtil.logErrorThrowable(TAG, "unregisterAbnormalStopReceiver error", it)
            }
        }
    }

    private class AbnormalStopReceiver(voiceRecorder: VoiceRecorder) :
        StopRecordReceiver(voiceRecorder) {
        fun register(context: Context) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            intentFilter.addAction(Intent.ACTION_SHUTDOWN)
            // Screen off or shutdown stops the recording.
            context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            LogUtil.logDebug(TAG, "abnormalStopReceiver.onReceive:" + intent?.action)
            stopRecorder()
        }
    }

    private class NavigationKeyEventReceiver(voiceRecorder: VoiceRecorder) :
        StopRecordReceiver(voiceRecorder) {
        fun register(context: Context) {
            LogUtil.logDebug(TAG_RECEIVER, "register")
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            intentFilter.addAction("com.coloros.colordirectservice.action.voice_collect.onBackPressed")
            context.registerReceiver(
                this,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        }

        /**
         * The back action always stops; CLOSE_SYSTEM_DIALOGS also ends the animation and stops
         * only for the homekey and recentapps reasons, and other reasons are ignored.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == "com.coloros.colordirectservice.action.voice_collect.onBackPressed") {
                LogUtil.logDebug(TAG_RECEIVER, "NavigationKeyEventReceiver.onReceive, onBackPressed")
                stopRecorder()
            } else if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                val reason = intent?.getStringExtra("reason")
                LogUtil.logDebug(TAG_RECEIVER, "NavigationKeyEventReceiver.onReceive, reason:$reason")
                if (reason == "homekey" || reason == "recentapps") {
                    VoiceCollectAnimHelper.stopAnim(true)
                    stopRecorder()
                }
            }
        }
    }

    sealed class Result {
        data object Cancelled : Result()
        /**
         * asrText and volumeList are nullable, but this recorder always fills both.
         */
        data class Success(
            val audioFile: File,
            val duration: Long,
            val asrSucceed: Boolean,
            val asrText: String?,
            val volumeList: List<Float>?,
        ) : Result()

        data class Failure(val errMsg: String) : Result()
    }

    /**
     * Never returns to an earlier state: Idle becomes Prepared in doStartRecord, Prepared becomes
     * Started in startRecordInner, and Stopped is set by stopRecordOnHandler or finishRecord.
     */
    sealed class RecordState {
        data object Idle : RecordState()
        data object Prepared : RecordState()
        data object Started : RecordState()
        data object Stopped : RecordState()
    }

    // Averages the incoming volume samples over windows of about 180 ms.
    class VolumeAccumulator {
        /**
         * Written on the volume callback thread and read from handler, which is why only this list
         * is locked.
         */
        private val volumeList = arrayListOf<Float>()
        private var lastSampleTime = 0L
        private val pendingVolumes = arrayListOf<Float>()

        fun getVolumeList(): List<Float> {
            return synchronized(volumeList) {
                volumeList.toList()
            }
        }

        /**
         * Example: samples 0.2, 0.4 and 0.6 arrive at 0, 100 and 200 ms; the third call sees 200 >
         * 180, so (0.2 + 0.4 + 0.6) / 3 = 0.4 is appended and the pending list is emptied. Samples
         * in a window that never passes 180 ms are not returned by getVolumeList.
         */
        fun addVolume(volume: Float) {
            if (lastSampleTime == 0L) {
                lastSampleTime = SystemClock.elapsedRealtime()
            }

            pendingVolumes.add(volume)
            if (SystemClock.elapsedRealtime() - lastSampleTime > 180) {
                lastSampleTime = SystemClock.elapsedRealtime()
                if (pendingVolumes.size > 0) {
                    val averageVolume = pendingVolumes.sum() / pendingVolumes.size
                    synchronized(volumeList) {
                        volumeList.add(averageVolume)
                    }
                    pendingVolumes.clear()
                }
            }
        }
    }

    companion object {
        private const val TAG = "VoiceRecorder"
        private const val TAG_RECEIVER = "NavigationKeyReceiver"

    }
}
