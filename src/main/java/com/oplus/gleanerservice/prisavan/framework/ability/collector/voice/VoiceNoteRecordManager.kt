package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.content.Context
import android.os.SystemClock
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.asr.AudioRecordAsrClient
import java.io.File

/**
 * Records one voice note at a time: the audio file through FileRecorderClient and, beside it, the
 * microphone's PCM through the speech client, whose chunks give the volume and whose text follows
 * the finished file. For each recording the listener gets onRecordStop first, then onFileResult,
 * or onError when the file failed.
 */
class VoiceNoteRecordManager(private val context: Context) {

    interface Listener {
        fun onRecordStop(onError: Boolean, errMsg: String?)
        fun onError(reason: String)
        fun onVolume(timeMillSeconds: Long, audioData: ShortArray, volume: Float)
        fun onFileResult(file: File, duration: Long, asrFail: Boolean, asrText: String)
    }

    @Volatile
    private var fileRecorder: FileRecorderClient? = null

    /**
     * maxRemainingSecond limits the file's length; 0 leaves it to the caller to stop. False when
     * a recording is running or the recorder cannot start.
     */
    @Synchronized
    fun startRecord(id: String, maxRemainingSecond: Int, listener: Listener): Boolean {
        LogUtil.logDebug(TAG, "startRecord, id:$id, maxRemainingSecond:$maxRemainingSecond")
        if (fileRecorder != null) {
            LogUtil.logWarn(TAG, "startRecord, recording in progress")
            return false
        }
        val startTime = SystemClock.elapsedRealtime()
        val recorder = FileRecorderClient(context, maxRemainingSecond * 1000)
        // Set once the file is finished; the text is reported with it.
        var finished: Pair<File, Long>? = null
        val asrClient = AudioRecordAsrClient(context, object : AudioRecordAsrClient.Listener {
            override fun onAudio(audioData: ShortArray, volume: Float) {
                listener.onVolume(SystemClock.elapsedRealtime() - startTime, audioData, volume)
            }

            override fun onResult(text: String?) {
                val (file, duration) = finished ?: return
                listener.onFileResult(file, duration, text == null, text ?: "")
            }
        })
        recorder.listener = object : FileRecorderClient.RecorderCallback {
            override fun onRecordFinished(audioFile: File, audioLength: Long) {
                LogUtil.logDebug(TAG, "onRecordFinished, id:$id, length:$audioLength")
                fileRecorder = null
                finished = audioFile to audioLength
                listener.onRecordStop(false, null)
                asrClient.finish()
            }

            override fun onError(msg: String) {
                LogUtil.logWarn(TAG, "onError, id:$id, $msg")
                fileRecorder = null
                asrClient.stop()
                listener.onRecordStop(true, msg)
                listener.onError(msg)
            }
        }
        if (!recorder.startRecord()) {
            return false
        }
        fileRecorder = recorder
        asrClient.start()
        return true
    }

    /** Stops the running recording; its outcome comes through the listener. */
    fun stopRecord() {
        fileRecorder?.stopRecord()
    }

    companion object {
        private const val TAG = "VoiceNoteRecordManager"
    }
}
