/*
 * Performs one data collection run: execute passes the intent-derived startInfo to
 * DataCollectManager, then deregisters the task. The trigger type can be overwritten before
 * execution, and the task counts as expired three minutes after creation.
 */
package app.voice

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import collect.CollectStartInfo
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import datacollect2.DataCollectManager

class CommonCollectTask(
    context: Context,
    serviceHash: Int,
    startId: Int,
    intent: Intent
) : BaseCollectTask(context, serviceHash, startId, intent) {

    companion object {
        private const val TAG = "CommonCollectTask"
    }

    override suspend fun execute(startId: Int, intent: Intent) {
        super.execute(startId, intent)
        LogUtil.logDebug(TAG, "execute, startId:$startId")
        // With no startInfo, collection is skipped but the task is still finished.
        startInfo?.let {
            startCollect(it)
        }
        finishTask()
    }

    override fun isExpired(): Boolean {
        // 180000 ms is three minutes on the elapsed-realtime clock, so wall-clock changes do not
        // affect it.
        return SystemClock.elapsedRealtime() - startTime > 180000L
    }

    fun setTriggerType(triggerType: TriggerType) {
        startInfo?.triggerType = triggerType
        LogUtil.logInfo(TAG, "setTriggerType:$triggerType")
    }

    private fun startCollect(collectStartInfo: CollectStartInfo): Boolean {
        LogUtil.logInfo(TAG, "startCollect, collectStartInfo: $collectStartInfo")
        val manager = DataCollectManager.getInstance()
        return !manager.startCollect(context, collectStartInfo)
    }
}
