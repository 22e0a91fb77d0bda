/*
 * Records audio into a timestamped file under the app's private files directory and reports the
 * result to a RecorderCallback. startRecord creates a recorder and prepares it with the error and
 * info listeners, the optional max duration and the output file, then starts it. If either step
 * fails, the recorder is released and dropped. An explicit stopRecord, a recorder error and a
 * reached duration or size limit all go through the synchronized stopAndNotify. That method stops
 * and releases the recorder, measures the file's duration, calls the listener once and then clears
 * it. A non-null recorder means a recording is in progress, so a second startRecord is refused,
 * and the listener must be set before each recording.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import fileutil.ensureDirectory
import com.coloros.commons.LogUtil
import media.recorder.RecorderController
import media.recorder.RecorderErrorListener
import media.recorder.RecorderInfoListener
import recorder.RecorderFactory
import java.io.File
import java.io.IOException

class FileRecorderClient(
    private val context: Context,
    private val maxDurationMs: Int
) {

    /**
     * 录音相关变量
     */
    private var recorder: RecorderController? = null
    /**
     * Set by prepareRecorder to the current target file, then read by stopAndNotify to measure it
     * and report it.
     */
    var recordFile: File? = null
    /**
     * Set after each stop: 0 when there was no file path, -1 when reading the metadata threw.
     */
    var recordDuration: Long = 0
    /**
     * Cleared after every notification, so it has to be assigned again for the next recording.
     */
    var listener: RecorderCallback? = null

    private val errorListener = object : RecorderErrorListener() {
        override fun handleError(what: Int) {
            when (what) {
                MediaRecorder.MEDIA_ERROR_SERVER_DIED -> {
                    LogUtil.logErrorDetail(TAG, "onError MediaRecorder.MEDIA_ERROR_SERVER_DIED:")
                }
                MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN -> {
                    LogUtil.logErrorDetail(TAG, "onError MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:")
                }
                else -> {
                    LogUtil.logErrorDetail(TAG, "mRecordErrorListener error = $what")
                }
            }
            // Every error code, whichever branch logged it, ends the recording and reports an
            // error that carries the code.
            stopAndNotify(true, "MediaRecorder error:$what")
        }
    }

    private val infoListener = object : RecorderInfoListener() {
        override fun handleInfo(what: Int) {
            LogUtil.logDebug(TAG, "onInfo what=" + what);
            // Only a reached duration or file-size limit stops the recording, and it is reported
            // as a normal finish; other info codes are only logged.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
                stopAndNotify(false, null)
            }
        }
    }

    /**
     * 获取音频时长（毫秒）
     * @param    filePath    音频文件路径
     * @return    audio duration (millis second)
     */
    fun getAudioDurationMillis(filePath: String?): Long {
        if (filePath == null) {
            LogUtil.logWarn(TAG, "getAudioDurationMillis filePath is null")
            return 0
        }
        val mediaMetadataRetriever = MediaMetadataRetriever()
        var duration = 0L
        // Returns 0 when the duration key is absent and -1 when the retriever throws; the
        // retriever is released in both cases.
        return try {
            mediaMetadataRetriever.setDataSource(filePath)
            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let {
                duration = it.toLong()
            }
            duration
        } catch (e: Exception) {
            LogUtil.logErrorThrowable(TAG, "retrieve audio duration Error", e)
            -1
        } finally {
            try {
                mediaMetadataRetriever.release()
            } catch (e: IOException) {
                LogUtil.logErrorThrowable(TAG, "release Retriever Error", e)
            }
        }
    }

    fun createOutputFile(fileSuffix: String): File {
        val storeDir = getStoreDir()
        // The suffix comes from the recorder, so a suffix s gives voice_note_<current millis>s in
        // the store directory.
        return File(storeDir, "voice_note_${System.currentTimeMillis()}$fileSuffix")
    }

    /**
     * API : 获取录音文件存放的文件路径
     * @return: String - 返回文件存放的文件路径
     */
    fun getStoreDir(): String {
        val storeDir: String = context.filesDir.path + "/ai_temp/voice"
        // A failure to create the directory is only logged, and the path is returned anyway.
        val result = runCatching { ensureDirectory(File(storeDir)) }
        result.onFailure {
            LogUtil.logErrorDetail(TAG, "getStoreDir failed: ${it.message}")
        }
        return storeDir
    }

    fun prepareRecorder(): Boolean {
        if (recorder == null) {
            recorder = RecorderFactory.createDefaultRecorder()
        }
        recorder?.setOnErrorListener(errorListener)
        recorder?.setOnInfoListener(infoListener)
        // With zero or a negative limit, no max duration is set on the recorder.
        if (maxDurationMs > 0){
            recorder?.setMaxDuration(maxDurationMs)
        }

        // Uses the recorder's getOutputFile value as the file-name suffix, or no suffix when it is
        // null.
        val fileSuffix = recorder?.getOutputFile() ?: ""
        val outputFile = createOutputFile(fileSuffix)
        recordFile = outputFile
        recorder?.setOutputFile(outputFile.absolutePath)
        return try {
            recorder?.prepare()
            true
        } catch (e: Exception) {
            LogUtil.logErrorThrowable(TAG, "prepare recorder error", e)
            false
        }
    }

    fun startRecord(): Boolean {
        synchronized(this) {
            LogUtil.logDebug(TAG, "startRecord")
            if (recorder == null) {
                if (!prepareRecorder()) {
                    // Release errors are ignored so the recorder is always dropped and a later
                    // start can build a fresh one.
                    runCatching { recorder?.release() }
                    recorder = null
                    return false
                }
                return try {
                    recorder?.start()
                    true
                } catch (e: Exception) {
                    LogUtil.logErrorThrowable(TAG, "startRecord error", e)
                    runCatching { recorder?.release() }
                    recorder = null
                    false
                }
            } else {
                LogUtil.logInfo(TAG, "start fail. recording in progress")
            }
        }
        // Reached only when a recorder already exists, that is, while a recording is in progress.
        return false
    }

    /**
     * 结束录音
     */
    fun stopRecord() {
        stopAndNotify(false, null)
    }

    @Synchronized
    fun stopAndNotify(isError : Boolean, msg : String?){
        LogUtil.logDebug(TAG, "stopRecord")
        if (recorder == null) {
            LogUtil.logWarn(TAG, "stopRecord, mRecorder is null.")
            return
        }

        try {
            // A failing stop is only logged, so release still runs afterwards.
            recorder?.stop()
        } catch (e: Exception) {
            LogUtil.logErrorThrowable(TAG, "stopRecord error", e)
        }

        try {
            recorder?.release()
            recorder = null
        } catch (e: Exception) {
            LogUtil.logErrorThrowable(TAG, "releaseRecorder error!!", e)
        }
        val audioFile = recordFile
        // The duration is measured on the error path too, from whatever the file holds.
        recordDuration = getAudioDurationMillis(audioFile?.path)
        if (isError){
            listener?.onError(msg ?: "")
        }else if(null != audioFile){
            listener?.onRecordFinished(audioFile, recordDuration)
        }else{
            listener?.onError("output file is null")
        }
        // Because the listener is cleared here, a later stop cannot report a second time.
        listener = null
    }

    interface RecorderCallback {
        fun onRecordFinished(audioFile: File, audioLength: Long)
        fun onError(msg: String)
    }
    companion object {
        private const val TAG = "FileRecorderClient"
    }
}
