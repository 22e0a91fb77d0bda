/*
 * Keeps one process-wide list of collection tasks tied to a weakly held service, and runs each
 * task's execute on a single shared background thread so task bodies never overlap. The object's
 * monitor guards the list, and attachToService and detachFromService both clear it. After a task
 * is removed, expired tasks are pruned; if none remain and DataCollectManager is not collecting,
 * the service is asked to schedule its own stop.
 */
package collect

import android.content.Intent
import app.voice.AbstractTask
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.business.service.DataCollectService
import datacollect2.DataCollectManager
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * 数据采集服务任务管理类
 */
object CollectServiceTaskManager {

    private var serviceRef: WeakReference<DataCollectService>? = null
    private val tasks = mutableListOf<AbstractTask>()
    /**
     * One thread backs every launch, so queued executes run one at a time in launch order.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun addTask(task: AbstractTask) {

        synchronized(this) {
            tasks.add(task)
            LogUtil.logDebug(
                "CollectServiceTaskManager",
                "addTask: hash=${task.startInfo?.serviceHash}, startId=${task.startId}, taskList.size=${tasks.size}"
            )
        }
        // Launched outside the lock so the caller returns at once; the task stays listed until
        // removeTask.
        CoroutineScope(dispatcher).launch {
            task.execute(task.startId, task.intent)
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : AbstractTask> getLastTaskOfType(cls: Class<T>): T? {
        LogUtil.logDebug("CollectServiceTaskManager", "getLastTaskOfType")
        // Scans from the end, so of two matching tasks the most recently added one wins;
        // subclasses of cls also match.
        return tasks.lastOrNull { cls.isAssignableFrom(it.javaClass) } as T?
    }

    fun <T : AbstractTask> executeAddedTask(cls: Class<T>, startId: Int, intent: Intent): Boolean {
        val taskIntent = intent

        val taskInProgress = getLastTaskOfType(cls)
        if (taskInProgress == null) {
            LogUtil.logWarn("CollectServiceTaskManager", "no task to execute")
            return false
        }

        // Re-runs the listed task with the new startId and intent instead of adding another; false
        // tells the caller no matching task is listed.
        CoroutineScope(dispatcher).launch {
            taskInProgress.execute(startId, taskIntent)
        }
        return true
    }

    fun removeTask(task: AbstractTask) {
        LogUtil.logDebug("CollectServiceTaskManager", "removeTask, task: $task")
        synchronized(this) {
            tasks.remove(task)
            LogUtil.logDebug(
                "CollectServiceTaskManager",
                "removeTask, removed task hash=${task.startInfo?.serviceHash}, startId=${task.startId}, taskList.size=${tasks.size}"
            )
        }
        // Called after the lock is released; hasNoLiveTasks takes the same monitor again to prune
        // expired tasks.
        checkStopService()

    }

    @Synchronized
    fun attachToService(dataCollectService: DataCollectService) {
        LogUtil.logDebug(
            "CollectServiceTaskManager",
            "attachToService, serviceHash: ${dataCollectService.hashCode()}"
        )
        // Held weakly so this singleton does not keep a destroyed service alive; tasks left from a
        // previous service are dropped.
        serviceRef = WeakReference(dataCollectService)
        tasks.clear()
    }

    fun checkStopService() {
        LogUtil.logDebug("CollectServiceTaskManager", "checkStopService")
        if (hasNoLiveTasks() && !DataCollectManager.getInstance().isCollecting) {
            stopServiceIfNoFurtherCommand()
        }

    }

    @Synchronized
    fun hasNoLiveTasks(): Boolean {
        tasks.removeAll {
            val expired = it.isExpired()
            if (expired) {
                LogUtil.logWarn("CollectServiceTaskManager", "checkAllTaskEnd, remove expired task:${it}")
            }
            expired
        }
        return tasks.isEmpty()
    }

    /**
     * 断开服务
     */
    @Synchronized
    fun detachFromService() {
        LogUtil.logDebug("CollectServiceTaskManager", "detachFromService, task size: ${tasks.size}")
        serviceRef = null
        tasks.clear()
    }

    fun getService(): DataCollectService? {
        return serviceRef?.get()
    }

    fun stopServiceIfNoFurtherCommand() {
        LogUtil.logInfo("CollectServiceTaskManager", "stopServiceIfNoFurtherCommand")
        serviceRef?.get()?.scheduleStopSelf()
    }

}
