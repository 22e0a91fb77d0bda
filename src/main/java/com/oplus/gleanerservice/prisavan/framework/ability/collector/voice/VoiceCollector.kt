package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import app.extension.resumeIfActive
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.toBusinessEntities
import collect.CollectStartInfo
import collector.CollectTask
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedInfoTitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedSubtitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.framework.ui.VoicePermissionActivity
import com.oplus.gleanerservice.prisavan.framework.ui.animation.voice.VoiceCollectAnimHelper
import com.oplus.gleanerservice.prisavan.track.VoicePrisaVanTrack
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import datastore.PaymentStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import prisavan.config.ConfigInfoManager
import voice.FunctionVoiceSupportUtils

/**
 * 语音笔记采集器: records a voice note while the long press lasts (VoiceRecorder, with the voice
 * animation), then has its text processed, stores it as a memory and tells DataCollectRegistry's
 * listeners. The release of the press ends the recording through [stopCollect].
 */
class VoiceCollector(
    val context: Context,
    private val startInfo: CollectStartInfo
) : CollectTask {

    @Volatile
    private var recorder: VoiceRecorder? = null

    @Volatile
    private var stopped = false

    @Volatile
    private var cancelled = false

    override suspend fun startCollect(): Boolean {
        LogUtil.logDebug(TAG, "startCollect")
        DataCollectRegistry.notifyStart()
        if (!FunctionVoiceSupportUtils.isAllowedBySystemModes(context) || FunctionVoiceSupportUtils.isBlackListPage(context)) {
            return true
        }
        // A call holds the microphone.
        if (!FunctionVoiceSupportUtils.isNotInCallMode(context)) {
            withContext(Dispatchers.Main) { toastReminder(false) }
            return true
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            KeyLogTrack.logMemoryFail("no record audio permission")
            if (VoicePermissionActivity.running.compareAndSet(false, true)) {
                context.startActivity(
                    Intent(context, VoicePermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return true
        }
        if (startInfo.isContinuousRecord && !startInfo.prevMemoryId.isNullOrEmpty()) {
            DataCollectManager.getInstance().stopPreviousData(context)
            DataPreprocessManager.stopStructMessageProcess()
            VoiceDataProcess.stopVoiceMessageProcess()
        }
        val top = OplusActivityManagerUtils.getTopActivityComponentName()
        val handleType = top?.let { ConfigInfoManager.getVoicePrisaVanType(context, it.packageName, it.className).handleType }
        val recordId = startInfo.startTime.toString()
        val isScreenOff = context.getSystemService(PowerManager::class.java)?.isInteractive == false
        withContext(Dispatchers.Main) {
            VoiceCollectAnimHelper.startPlay(context, isScreenOff, startInfo.activityName)
        }
        KeyLogTrack.logAsrStart()
        return when (val result = record(recordId, handleType)) {
            is VoiceRecorder.Result.Success -> {
                KeyLogTrack.logAsrEnd(if (result.asrSucceed) "success" else "fail")
                VoicePrisaVanTrack.trackStartVoice(
                    context, recordId, result.duration, result.asrSucceed, !result.asrText.isNullOrEmpty()
                )
                if (cancelled) {
                    deleteAudioFile(result.audioFile)
                    true
                } else {
                    saveVoice(result, top?.packageName, top?.className)
                }
            }

            is VoiceRecorder.Result.Failure -> {
                KeyLogTrack.logMemoryFail(result.errMsg)
                withContext(Dispatchers.Main) { toastReminder(false) }
                true
            }

            VoiceRecorder.Result.Cancelled -> {
                KeyLogTrack.logMemoryFail("record cancelled")
                true
            }
        }
    }

    private suspend fun record(recordId: String, handleType: String?) =
        suspendCancellableCoroutine<VoiceRecorder.Result> { continuation ->
            val voiceRecorder = VoiceRecorder(context, recordId, handleType)
            recorder = voiceRecorder
            voiceRecorder.startRecord(object : VoiceRecorder.ResultListener {
                // The recording is over (or never began): the animation ends.
                override fun onStartResult(recordStated: Boolean) {
                    if (!recordStated) VoiceCollectAnimHelper.stopAnim()
                }

                override fun onResult(result: VoiceRecorder.Result) {
                    continuation.resumeIfActive(result)
                }
            })
            // The press may have ended before the recorder was made.
            if (stopped || cancelled) voiceRecorder.stopRecord()
            continuation.invokeOnCancellation { voiceRecorder.stopRecord() }
        }

    private suspend fun saveVoice(result: VoiceRecorder.Result.Success, packageName: String?, activityName: String?): Boolean {
        withContext(Dispatchers.Main) { toastReminder(true) }
        val voiceData = VoiceData(
            triggerType = startInfo.triggerType,
            packageName = packageName,
            activityName = activityName,
            collectTime = System.currentTimeMillis(),
            dataText = result.asrText.orEmpty(),
            audioFile = result.audioFile.path,
            volumeData = result.volumeList
        )
        val preprocessData = DataPreprocessManager.startVoiceProcess(context, voiceData)
        val memoryId = PaymentStorage.saveData(context, preprocessData)
        if (memoryId.isNullOrEmpty()) {
            KeyLogTrack.logMemoryFail("store failed")
            DSTrack.FluidCapsuleExposure().setStartTime(startInfo.startTime).setPartialSuccess().track()
            deleteAudioFile(result.audioFile)
            DataCollectRegistry.notifyError(ERROR_MEMORY_STORE, context.getString(R.string.add_fail))
            return false
        }
        KeyLogTrack.logMemorySuccess()
        DSTrack.FluidCapsuleExposure().setStartTime(startInfo.startTime).setStarted().track()
        val triggerType = startInfo.triggerType
        DataCollectRegistry.notifyCollectSuccess(
            memoryId,
            preprocessData.getCollectedTitle(context, triggerType),
            preprocessData.getCollectedInfoTitle(context, triggerType),
            preprocessData.getCollectedSubtitle(context)
        )
        notifyEntities(preprocessData)
        return false
    }

    /** The schedules and to-dos said in the note go on to the cards when the security check passed. */
    private fun notifyEntities(preprocessData: PreprocessData) {
        val entities = preprocessData.dataEntity
        if (entities.isNullOrEmpty() || preprocessData.scheduleSecurityResult != SECURITY_FILTER_PASS) return
        val businessEntities = entities.toBusinessEntities(context, startInfo.triggerType)
        if (businessEntities.isNotEmpty()) {
            DataCollectRegistry.notifyEntitiesCollected(businessEntities)
        }
    }

    override fun cancel() {
        LogUtil.logDebug(TAG, "cancel")
        cancelled = true
        recorder?.stopRecord()
    }

    override fun stopCollect() {
        LogUtil.logDebug(TAG, "stopCollect")
        stopped = true
        recorder?.stopRecord()
    }

    companion object {
        private const val TAG = "VoiceCollector"
        private const val ERROR_MEMORY_STORE = -400
        private const val SECURITY_FILTER_PASS = 0
    }
}
