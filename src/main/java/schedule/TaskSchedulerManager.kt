/*
 * Groups tasks into TaskScheduler instances by the package name of their component, one scheduler
 * per package. Every change goes through messages handled on one HandlerThread, which starts on
 * first use. The post methods and onTaskCompleted only queue messages; ManagerHandler passes them
 * to handleQueue, handleDequeue and handleTaskTimingChanged, which run in arrival order on that
 * thread. handleQueue creates a scheduler when none matches the package, and handleDequeue drops
 * schedulers left with no tasks. TaskListener hears of each task that is actually added or
 * removed.
 */
package schedule

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import app.launch.ObserveLog
import app.pickupcode.PickupCodeTask
import task.core.Task
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages task schedulers, one per component package
 */
class TaskSchedulerManager(private val taskListener: TaskListener) : TaskScheduler.TaskCallback {
    companion object {
        /**
         * Shared by all managers, so worker thread names differ.
         */
        private val workerCounter = AtomicInteger(0)

        /**
         * Message codes read by ManagerHandler; each message carries its payload in Message.obj.
         */
        private const val MSG_QUEUE_TASK = 0
        private const val MSG_DEQUEUE_TASK = 1
        private const val MSG_STEP_INTERVAL_CHANGE = 2
        private const val MSG_TOTAL_INTERVAL_CHANGE = 3
    }

    private val workerThread: HandlerThread by lazy {
        // Started when handler is first used, which any post call or shutdown triggers.
        HandlerThread("TaskSchedulerWorker-${workerCounter.incrementAndGet()}").apply {
            start()
        }
    }

    // Handler lazily initialized with the worker thread
    private val handler: Handler by lazy {
        ManagerHandler(this, workerThread.looper)
    }

    // Thread-safe list of task schedulers
    private val taskSchedulers = CopyOnWriteArrayList<TaskScheduler>()
    fun postQueue(task: Task<*>) {
        // Only queues the message; the task is added on the worker thread, and onTaskQueued
        // follows only if the add succeeds.
        handler.obtainMessage(MSG_QUEUE_TASK, task).sendToTarget()
    }

    fun postDequeue(taskKey: String) {
        handler.obtainMessage(MSG_DEQUEUE_TASK, taskKey).sendToTarget()
    }

    fun postStepIntervalChange(taskKey: String, isReset: Boolean) {
        handler.obtainMessage(MSG_STEP_INTERVAL_CHANGE, UpdateTaskConfig(taskKey, isReset)).sendToTarget()
    }

    fun postTotalIntervalChange(taskKey: String, isReset: Boolean) {
        handler.obtainMessage(MSG_TOTAL_INTERVAL_CHANGE, UpdateTaskConfig(taskKey, isReset)).sendToTarget()
    }

    /**
     * Runs on a Scheduler thread inside finish; posting a dequeue moves the list and map changes
     * onto the worker thread, alongside all other updates.
     */
    override fun onTaskCompleted(taskKey: String) {
        // Task scheduler notified the task is completed
        // We need to find the task scheduler that contains this task and remove it
        handler.obtainMessage(MSG_DEQUEUE_TASK, taskKey).sendToTarget()
    }

    private fun handleDequeue(taskKey: String) {
        // Task removal operation - runs on the worker thread
        // 移除任务 - 如果任务调度器为空，则移除任务调度器
        val scheduler = taskSchedulers.firstOrNull { it.removeTask(taskKey) }
        if (scheduler != null) {
            taskListener.onTaskDequeued(taskKey)
        }
        // Empty schedulers are removed afterwards, so a package gets a fresh scheduler with its
        // next task.
        taskSchedulers.removeAll(EmptyTaskSchedulerCheck)
        ObserveLog.verbose(
            "TaskSchedulerManager",
            "handleDequeue completed. taskSchedulers size: ${taskSchedulers.size}, content: $taskSchedulers"
        )
    }

    private fun handleQueue(task: Task<*>) {
        // Task queuing operation - runs on the worker thread
        // queue task to the first task scheduler that belongs to the same component package
        // 查找任务调度器是否存在，不存在则新建
        (taskSchedulers.firstOrNull {
            val belong = belongsTo(it, task)
            ObserveLog.debug("TaskSchedulerManager", "handleQueue: taskKey = ${task.taskInfo.taskKey}, belong = $belong")
            belong
        }
            ?.let {
                // A false from addTask, as for a duplicate key, becomes null and falls through to
                // the run block.
                it.addTask(task).takeIf { success -> success }?.let { task }
            } ?: run {
            // If a scheduler for this package exists, its addTask has already failed, so no second
            // scheduler is made and the listener is not told. Example: queuing key A twice for one
            // package adds it once, and the second pass ends here with null.
            if (taskSchedulers.any { belongsTo(it, task) }) return@run null
            // If no task scheduler found for this task, create a new one, and add the task to the new task scheduler
            ObserveLog.debug(
                "TaskSchedulerManager",
                "handleQueue: no taskScheduler found for this task, create a new taskScheduler, taskKey = ${task.taskInfo.taskKey}"
            )
            // A new scheduler takes its component and minVersion from this task, plus targetLabel
            // when the task is a PickupCodeTask and null otherwise. It joins the list only if the
            // task is added.
            TaskScheduler(this@TaskSchedulerManager)
                .apply {
                    setComponent(task.componentName)
                    setTaskKey((task as? PickupCodeTask)?.targetLabel)
                    setPriority(task.minVersion)
                }.takeIf { it.addTask(task) }
                ?.let {
                    taskSchedulers.add(it)
                    task
                }
        })?.let { taskListener.onTaskQueued(it) }
        ObserveLog.verbose(
            "TaskSchedulerManager",
            "handleQueue completed. taskSchedulers size: ${taskSchedulers.size}, content: $taskSchedulers"
        )
    }

    /**
     * A scheduler with no component never matches, since its package name is then null.
     */
    private fun belongsTo(taskScheduler: TaskScheduler, task: Task<*>) =
        task.componentName.packageName == taskScheduler.getComponent()?.packageName

    /**
     * 判断任务调度器是否为空
     */
    private object EmptyTaskSchedulerCheck : (TaskScheduler) -> Boolean {
        override fun invoke(scheduler: TaskScheduler): Boolean {
            return scheduler.isEmpty()
        }
    }

    /**
     * Payload of the two interval-change messages.
     */
    private data class UpdateTaskConfig(
        val taskKey: String,
        val isReset: Boolean,
    )

    private fun handleTaskTimingChanged(config: UpdateTaskConfig, isInterval: Boolean) {
        /**
         * any stops at the first scheduler whose refresh returns true. A scheduler that holds the
         * key but fails to reschedule also returns false, so the search goes on.
         */
        val handled = taskSchedulers.any { taskScheduler ->
            taskScheduler.refreshTiming(config.taskKey, isInterval, config.isReset)
        }
        ObserveLog.verbose(
            "TaskSchedulerManager",
            "handleTaskTimingChanged for ${config.taskKey}, isInterval: $isInterval handled: $handled"
        )
    }


    class ManagerHandler(
        private val manager: TaskSchedulerManager,
        looper: Looper,
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // The casts match the payload types the post methods attach; other message codes
                // are ignored.
                MSG_QUEUE_TASK -> manager.handleQueue(msg.obj as Task<*>)
                MSG_DEQUEUE_TASK -> manager.handleDequeue(msg.obj as String)
                MSG_STEP_INTERVAL_CHANGE -> {
                    val config = msg.obj as UpdateTaskConfig
                    manager.handleTaskTimingChanged(config, true)
                }

                MSG_TOTAL_INTERVAL_CHANGE -> {
                    val config = msg.obj as UpdateTaskConfig
                    manager.handleTaskTimingChanged(config, false)
                }
            }
        }
    }


    /**
     * 调度任务接口
     */
    interface TaskListener {
        /**
         * Both methods are called on the worker thread.
         */
        fun onTaskQueued(task: Task<*>)
        fun onTaskDequeued(taskKey: String)
    }

    fun shutdown() {
        // Stop message handling
        handler.removeCallbacksAndMessages(null)

        // Shutdown all task schedulers
        taskSchedulers.forEach { it.shutdown() }
        // Pending messages were removed first, so queued adds do not run after this clear.
        taskSchedulers.clear()

        // Clean up resources
        workerThread.quitSafely()
        ObserveLog.verbose("TaskSchedulerManager", "TaskSchedulerManager shutdown completed")
    }
}
