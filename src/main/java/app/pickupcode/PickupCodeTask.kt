/*
 * Watches status changes of the target app and, when a label is set, of an applet inside it, and
 * turns them into immediate task starts through the callback. Applet statuses are handled one at a
 * time on a single-threaded scope under a mutex, so the previous status can be compared with the
 * new one. Foreground handling clears window parameters and checks whether the current URL equals
 * the target page. Every trigger passes a ten-second interval check and a running check before
 * onStarted is called. onRegistered adds the listeners, and onPrepare removes and releases them
 * and then cancels the scope.
 */
package app.pickupcode

import app.zentelio.ZenteLioWindowWrapper
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.launch.TaskUtil
import app.observe.config.PickupCodeOderQuery
import app.task.TaskChangeMonitor
import app.sybevik.TaskInfoChangeListener
import com.oplus.ixvitor.impl.pickupcode.PickupCodeTaskInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ixvitor.task.ObserveManager
import task.core.Task

/**
 * <p>Description: 取件码任务 <p>
 *
 */
class PickupCodeTask(taskInfo: PickupCodeTaskInfo) : Task<PickupCodeTaskInfo>(taskInfo) {
    /**
     * Set at construction, so a trigger within ten seconds of creating the task is suppressed.
     */
    private var lastTriggerTime = System.currentTimeMillis()
    /**
     * Starts true, so a background status seen before any foreground check does not trigger; only
     * handleForegroundStatus changes it.
     */
    private var isTargetPage: Boolean = true
    /**
     * -1 means no status has been seen yet; it is updated only on handled transitions, so a
     * background-to-background change leaves it as it was.
     */
    private var lastStatus = -1
    /**
     * SupervisorJob keeps one failed status coroutine from cancelling the others, and parallelism
     * 1 runs them one after another.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Held across the whole handler, including the suspend call, so reading and writing lastStatus
     * cannot interleave between two statuses.
     */
    private val statusMutex = Mutex()
    private val appletChangeListener = TaskInfoChangeListener(
        object : TaskInfoChangeListener.StatusCallback {
            /**
             * 小程序状态变更回调
             */
            override fun onStatusChanged(status: Int) {
                scope.launch { statusMutex.withLock {
                    // 状态 2 表示前台
                    val isForeground = status == 2
                    val wasForeground = lastStatus == 2
                    val hasLastStatus = lastStatus != -1
                    ObserveLog.info(
                        TAG,
                        "appletChangeCallback status=$status (${if (isForeground) "foreground" else "background"}), lastStatus=$lastStatus (${if (!hasLastStatus) "initial" else if (wasForeground) "foreground" else "background"}), targetLabel=$targetLabel"
                    )

                    // 只在前台或初始状态时处理，忽略纯后台状态
                    if (!hasLastStatus || wasForeground || isForeground) {
                        try {
                            if (isForeground) {
                                handleForegroundStatus()
                            } else {
                                triggerIfNotTarget()
                            }
                        } finally {
                            // In finally, so the status is recorded even if handling throws.
                            lastStatus = status
                        }
                    } else {
                        ObserveLog.info(TAG, "appletChangeCallback background->background, skip")
                    }

                } }
            }
        },
        componentName.packageName,
        targetLabel,
        taskInfo.userId
    )
    /**
     * Has no label, so it follows the app itself; on status 2 it clears window parameters for the
     * task id found by base package.
     */
    private val appChangeListener = TaskInfoChangeListener(
        object : TaskInfoChangeListener.StatusCallback {
            override fun onStatusChanged(status: Int) {
                ObserveLog.info(TAG, "appChangeCallback status = $status packageName:$packageName")
                if (status == 2) {
                    componentName?.packageName?.let {
                        val taskId = TaskUtil.getTaskIdByBasePackage(it, taskInfo.userId)
                        ObserveLog.info(TAG, "appChangeCallback clearZenteLioParam by taskId:$taskId")
                        ZenteLioWindowWrapper.clearZenteLioParam(taskId)
                    }
                }
            }

        },
        componentName.packageName,
        null
    )

    /**
     * Listeners are detached before release, and the scope is cancelled last so pending status
     * coroutines stop.
     */
    override fun onPrepare() {
        // 从任务内移除监听
        TaskChangeMonitor.removeListener(appletChangeListener)
        TaskChangeMonitor.removeListener(appChangeListener)
        appletChangeListener.release()
        appChangeListener.release()
        scope.cancel()
    }

    override fun onRegistered() {
        bindExecutor(DataField(this))

        ObserveLog.info(
            TAG,
            "registerListener targetLabel: $targetLabel, targetComponent: $componentName"
        )
        // With a label both listeners are added, with only a component just the app listener, and
        // with neither none at all.
        if (!targetLabel.isNullOrEmpty()) {
            TaskChangeMonitor.addListener(appletChangeListener)
            TaskChangeMonitor.addListener(appChangeListener)
        } else if (componentName != null) {
            TaskChangeMonitor.addListener(appChangeListener)
        }
    }

    val taskTitle: String?
        get() = taskInfo.appId

    fun getKeywords(): ArrayList<String> {
        return taskInfo.pickupCodeLists ?: arrayListOf()
    }

    fun getRules(): List<PickupCodeOderQuery> {
        return taskInfo.pickupCodeRules.orEmpty()
    }

    fun getNowMillis(): Long {
        return ObserveManager.timeoutMillis()
    }

    val targetLabel: String?
        get() = taskInfo.label

    val targetPage: String?
        get() = taskInfo.targetUrl

    /**
     * 不在目标页面则触发一次任务
     */
    private fun triggerIfNotTarget() {
        if (!isTargetPage) {
            triggerImmediateTask()
        } else {
            ObserveLog.info(TAG, "appletChangeCallback background, skip trigger isTargetPage:true")
        }
    }

    /**
     * 前台回调逻辑：清除无感参数，并在目标页面时触发任务
     */
    private suspend fun handleForegroundStatus() {
        targetLabel?.let { label ->
            val taskId = TaskUtil.getTaskIdByLabel(label, taskInfo.userId)
            ObserveLog.info(TAG, "appletChangeCallback clearZenteLioParam by taskId:$taskId")
            ZenteLioWindowWrapper.clearZenteLioParam(taskId)
        }

        // False when componentName is null; with a non-null component the URL is matched by string
        // equality against targetPage.
        val isOrderPage = componentName?.let { ctn ->
            targetPage == PickupCodeHelper.getUrl(ObserveUtils.getAppContext(), ctn)
        } ?: false
        isTargetPage = isOrderPage

        // 只在目标页面时处理任务触发
        if (isOrderPage) {
            triggerImmediateTask()
        } else {
            ObserveLog.info(TAG, "appletChangeCallback foreground, skip trigger isTargetPage:$isOrderPage")
        }
    }

    /**
     * 立即触发任务并重置定时器（带时间控制）
     */
    private fun triggerImmediateTask() {
        val currentTime = System.currentTimeMillis()

        // 检查时间间隔，防止十秒内重复触发
        if (currentTime - lastTriggerTime <= MIN_TRIGGER_INTERVAL_MS) {
            ObserveLog.warn(
                TAG,
                "appletChangeCallback skip trigger due to interval=${currentTime - lastTriggerTime} ms < ${MIN_TRIGGER_INTERVAL_MS}ms"
            )
            return
        }
        if (!isRunning) {
            ObserveLog.warn(TAG, "appletChangeCallback task is not running, skip trigger")
            return
        }
        ObserveLog.info(
            TAG,
            "appletChangeCallback reset timer and trigger immediate task(${taskInfo.taskKey}) interval: ${currentTime - lastTriggerTime} ms"
        )
        // Updated only when a trigger actually goes out, so skipped attempts do not extend the
        // wait.
        lastTriggerTime = System.currentTimeMillis()
        callback?.onStarted(taskKey, true)
    }

    fun isEnabledInTask(): Boolean {
        return taskInfo.isOrderDetailPage
    }

    companion object {
        private const val TAG = "PickupCodeTask"
        private const val MIN_TRIGGER_INTERVAL_MS = 10000L // 状态变更触发任务的最小间隔（10秒）
    }
}
