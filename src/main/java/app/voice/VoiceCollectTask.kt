/*
 * Handles a magic-key long press for voice collection. execute reads the press type from the
 * intent and dispatches to the none, down or up handler. Down starts collection through
 * DataCollectManager when the queried package's metadata reports voice support; otherwise it
 * tracks a wakeup failure and queues a CommonCollectTask. Up stops an active voice collection, and
 * a mutex serializes the handlers. finishTask also cancels this task's coroutine scope.
 */
package app.voice

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.PackageUtils
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.track.VoicePrisaVanTrack
import collect.CollectServiceTaskManager
import datacollect2.DataCollectManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 语音笔记收集任务
 * 长按按下时开始收集，松开时停止收集
 */
class VoiceCollectTask(
    context: Context,
    serviceHash: Int,
    startId: Int,
    intent: Intent
) : BaseCollectTask(context, serviceHash = serviceHash, startId, intent) {

    companion object {
        private const val TAG = "VoiceCollectTask"

        // 任务执行超时时长 120s
        private const val USER_ACTION_TASK_EXECUTE_TIMEOUT = 120 * 1000L
    }

    /**
     * Cancelled in finishTask; SupervisorJob keeps one failing child from cancelling its siblings.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Shared by all three handlers so they run one at a time. The up and none handlers call
     * finishTask only after releasing it.
     */
    private val mutex = Mutex()

    override suspend fun execute(startId: Int, intent: Intent) {
        super.execute(startId, intent)
        LogUtil.logDebug(TAG, "execute")
        val startInfo = startInfo
        // A null startInfo after super.execute ends the task at once.
        if (startInfo == null) {
            finishTask()
            return
        }

        // A missing extra defaults to 0 and is treated as an invalid press. Values outside 0..2
        // match no branch, so the task is neither started nor finished here.
        val longPressEventType = intent.getIntExtra("longPressEventType", 0)
        LogUtil.logDebug(TAG, "triggerType:${startInfo.triggerType}, longPressType:$longPressEventType")
        when (longPressEventType) {
            0 -> onPressNone(startId)
            1 -> onLongPressDown()
            2 -> onLongPressUp(startId)
        }
    }

    override fun isExpired(): Boolean {
        // Expired once more than 120000 ms of elapsedRealtime have passed since startTime. For
        // example, startTime 10000 and now 130001 is expired.
        return SystemClock.elapsedRealtime() - startTime > USER_ACTION_TASK_EXECUTE_TIMEOUT
    }

    override fun finishTask() {
        // The scope is cancelled before the base class finishes the task.
        serviceScope.cancel()
        super.finishTask()
    }

    suspend fun onLongPressDown(): Unit = mutex.withLock {
        LogUtil.logDebug(TAG, "onLongPressDown")
        // Any metadata value other than 1 counts as no voice support.
        if (PackageUtils.getMetaDataInt(context, "com.oplus.aimemory", "is_support_voice_memory") != 1) {
            LogUtil.logError("ai memory not support voice")
            VoicePrisaVanTrack.MagicKeyClickAction()
                .markWakeupFailed()
                .track(context)
            // The fallback task reuses this task's service hash, start id and intent with the
            // MAGIC_KEY trigger; this task is not finished on this path.
            val task = CommonCollectTask(context, serviceHash, startId, intent).apply {
                setTriggerType(TriggerType.MAGIC_KEY)
            }
            CollectServiceTaskManager.addTask(task)
            return@withLock
        }
        // startCollectInner does nothing if startInfo is null.
        startCollectInner()
    }

    suspend fun onLongPressUp(startId: Int) {
        mutex.withLock {
            LogUtil.logDebug(TAG, "onLongPressUp")
            // Records this press's startId as the current stage.
            stage = startId

            val collectingTriggerType = DataCollectManager.getInstance().activeTriggerType
            LogUtil.logDebug(TAG, "onLongPressUp, getCollectingTriggerType:$collectingTriggerType")
            // Only an active voice collection is stopped; any other active collection, or none, is
            // left running.
            if (collectingTriggerType != null) {
                if (collectingTriggerType.isVoiceCollect) {
                    DataCollectManager.getInstance().stopCollect()
                }
            }
        }
        // Runs outside the lock, after the stop request.
        finishTask()
    }

    suspend fun onPressNone(startId: Int) {
        mutex.withLock {
            LogUtil.logWarn(TAG, "not valid long press event.")
            VoicePrisaVanTrack.MagicKeyClickAction()
                .markWakeupSkipped()
                .track(context)
        }
        finishTask()
    }

    /**
     * Reads the startId and startInfo fields, not parameters.
     */
    private fun startCollectInner() {
        LogUtil.logDebug(TAG, "startCollectInner, startId:$startId, triggerType:${startInfo?.triggerType}")
        // 启动数据收集
        startInfo?.let {
            DataCollectManager.getInstance().startCollect(context, it)
        }
    }
}
