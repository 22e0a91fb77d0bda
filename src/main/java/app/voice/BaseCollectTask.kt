/*
 * Builds a CollectStartInfo from the launching intent's extras whenever a subclass is constructed,
 * so startInfo is ready before execute runs. Subclasses call super.execute for a debug log, do
 * their work, then call finishTask to deregister from CollectServiceTaskManager.
 */
package app.voice

import android.content.Context
import android.content.Intent
import app.prisavan.tracking.TabletSplitUtil
import collect.CollectServiceTaskManager
import collect.CollectStartInfo
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType

abstract class BaseCollectTask(
    context: Context,
    serviceHash: Int,
    startId: Int,
    intent: Intent
) : AbstractTask(context, serviceHash, startId, intent) {

    companion object {
        private const val TAG = "BaseCollectTask"
    }

    override suspend fun execute(startId: Int, intent: Intent) {
        LogUtil.logDebug(TAG, "execute")
    }

    open fun finishTask() {
        LogUtil.logDebug(TAG, "finishTask")
        CollectServiceTaskManager.removeTask(this)
    }

    /**
     * Runs after AbstractTask's constructor, so startInfo is set once construction completes. The
     * local startTime is wall-clock milliseconds, separate from the inherited elapsed-realtime
     * startTime used for expiry checks.
     */
    init {
        val startTime = System.currentTimeMillis()
        // This integer is only logged; the trigger stored in startInfo comes from
        // TriggerType.fromIntent on the next line.
        val triggerType = intent.getIntExtra("triggerType", 0)
        val trigger = TriggerType.fromIntent(intent)
        // Missing string extras become empty strings, so these CollectStartInfo fields are never
        // null.
        val cuiContent = intent.getStringExtra("cuiContent") ?: ""
        val activityName = intent.getStringExtra("startActivityName") ?: ""
        val screenshotUri = intent.getStringExtra("screenshotUri") ?: ""
        val packageName = intent.getStringExtra("packageName") ?: ""
        // If the intent carries no extras bundle, the pointer bounds string is empty.
        val pressDownRectString = intent.extras?.let {
            TabletSplitUtil.getPointsBounds("pointers", it)
        } ?: ""
        val cuiCollectType = intent.getIntExtra("isNeedMasterParam", 0)
        LogUtil.logDebug(
            TAG,
            "${this::class.simpleName} init, trigger:$triggerType, content:$cuiContent, activity:$activityName, threeUpPointers: $pressDownRectString, cuiCollectType: $cuiCollectType"
        )
        startInfo = CollectStartInfo(
            context = context,
            serviceHash = serviceHash,
            startId = startId,
            triggerType = trigger,
            cuiContent = cuiContent,
            startTime = startTime,
            activityName = activityName,
            screenshotUri = screenshotUri,
            packageName = packageName,
            threeUpRectString = pressDownRectString,
            cuiCollectType = cuiCollectType,
            intent = intent,
        )
    }


    override fun toString(): String {
        return "${this::class.simpleName}" + "(startId=$startId, collectStartInfo=$startInfo)"
    }
}
