/*
 * Keeps the tasks of one scheduler group in a map keyed by task key. Each task is wrapped in a
 * ScheduledTask that the Scheduler drives through its start, repeating step and finish callbacks.
 * addTask wraps and schedules a task, refreshTiming swaps its step or finish future, and
 * removeTask or clearAll cancel it. Each wrapper holds an active flag; once finish or cancel
 * clears it, later callbacks return without doing any work. On finish the wrapper cancels its
 * futures and reports the key through TaskCallback, so the owner can remove it from the map.
 */
package schedule

import android.content.ComponentName
import app.launch.ObserveLog
import task.core.Task
import task.core.TaskControl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

class TaskScheduler(private val callback: TaskCallback) {
    private var component: ComponentName? = null
    private var taskKey: String? = null
    private var priority: Int = 0

    // 保留Scheduler的直接引用
    private val scheduler = Scheduler()

    // ScheduledTask实现使用Task作为基础
    inner class ScheduledTask(
        private val task: Task<*>,
    ) : TaskControl {
        private var startFuture: ScheduledFuture<*>? = null
        private var executeFuture: ScheduledFuture<*>? = null
        private var completeFuture: ScheduledFuture<*>? = null
        // Wall-clock time at which sendStart ran. It is exposed as duration, which the Scheduler
        // uses as the base of the finish deadline, and stays 0 until start runs.
        private var startedAt: Long = 0L
        // Wall-clock time of the latest step, exposed as startTime so that a refreshed step keeps
        // its spacing; it stays 0 until the first step.
        private var executeTime: Long = 0L

        private val active = AtomicBoolean(true) // Flag to indicate if the task is active

        override val startTime: Long
            get() = executeTime

        override val endTime: Long
            get() = task.endTime

        override val isEnabled: Boolean
            get() = task.isEnabled

        override val duration: Long
            get() = startedAt

        // ScheduledTask 自身的实现
        override fun sendStart() {
            runGuarded("started") {
                // Recorded before task.sendStart, so the finish deadline counts from the start
                // even if that call throws.
                startedAt = System.currentTimeMillis()
                task.sendStart()
            }
        }

        override fun onExecuted() {
            runGuarded("execution") {
                executeTime = System.currentTimeMillis()
                // The same time is copied onto the task before its step runs.
                task.timestamp = executeTime
                task.onExecuted()
            }
        }

        override val version: Long
            get() = task.version

        override fun finish() {
            runGuarded("completion") {
                // Cleared first, so any step or finish job still queued on the thread returns
                // early in runGuarded.
                active.set(false)
                cancelFutures()
                task.finish()
                // With TaskSchedulerManager as the callback, removeTask runs later, finds this
                // wrapper already inactive, and its cancel does nothing.
                callback.onTaskCompleted(task.taskKey)
            }
        }

        override val taskKey: String
            get() = task.taskKey

        fun cancel() {
            // getAndSet lets only the first of cancel and finish cancel the futures; later calls
            // do nothing.
            if (active.getAndSet(false)) {
                cancelFutures()
                ObserveLog.info("TaskScheduler", "Task cancelled: ${task.taskKey}")
            }
        }

        private fun cancelFutures() {
            // Futures that have not been set yet are null and are skipped.
            listOfNotNull(startFuture, executeFuture, completeFuture)
                .forEach(scheduler::cancelFuture)
        }

        private inline fun runGuarded(
            operation: String,
            crossinline action: () -> Unit,
        ) {
            // Checked once before the action and not during it, so a call already past this point
            // runs to the end.
            if (!active.get()) return
            // Exceptions are caught so a failing step never reaches the executor, which would stop
            // all later runs of a periodic future.
            runCatching {
                ObserveLog.debug("TaskScheduler", "$operation ${task.taskKey}")
                action()
            }.onFailure {
                ObserveLog.errorWithThrowable("TaskScheduler", "Task $operation error: ${task.taskKey}", it)
            }
        }

        fun getCompleteFuture(): ScheduledFuture<*>? {
            return completeFuture
        }

        fun getExecuteFuture(): ScheduledFuture<*>? {
            return executeFuture
        }

        fun setCompleteFuture(future: ScheduledFuture<*>?) {
            completeFuture = future
        }

        fun setExecuteFuture(future: ScheduledFuture<*>?) {
            executeFuture = future
            // A step future set after finish or cancel is stopped here, since neither will run again.
            if (!active.get()) future?.let(scheduler::cancelFuture)
        }

        fun setStartFuture(future: ScheduledFuture<*>?) {
            startFuture = future
        }
    }

    // 使用并发集合支持
    val tasks = ConcurrentHashMap<String, ScheduledTask>()

    // 同步添加任务
    @Synchronized
    fun addTask(task: Task<*>?): Boolean {
        // A null task, or one whose key is already in the map, gets false before anything is
        // scheduled.
        val taskInstance = task?.takeUnless { tasks.containsKey(it.taskKey) } ?: run {
            ObserveLog.warn("TaskScheduler", "Task has already added")
            return false
        }
        ObserveLog.debug("TaskScheduler", "add task $taskInstance")
        // Stored before scheduling, so refreshTiming and removeTask can find the key as soon as
        // callbacks begin.
        val scheduledTask = ScheduledTask(taskInstance).also { tasks[taskInstance.taskKey] = it }
        val futures = arrayOfNulls<ScheduledFuture<*>>(3)
        scheduler.scheduleAll(scheduledTask, futures)
        // The start job may already have run by this point; the setters only record the futures
        // for later cancellation.
        scheduledTask.setStartFuture(futures[0])
        scheduledTask.setExecuteFuture(futures[1])
        scheduledTask.setCompleteFuture(futures[2])
        ObserveLog.info("TaskScheduler", "Task added: ${taskInstance.taskKey}")
        return true
    }

    // 刷新调度时间
    @Synchronized
    fun refreshTiming(
        taskKey: String,
        isInterval: Boolean,
        isReset: Boolean,
    ): Boolean {
        // An unknown key returns false, which lets the manager try the next scheduler.
        val scheduledTask = tasks[taskKey] ?: run {
            ObserveLog.warn("TaskScheduler", "Task not found for refresh: $taskKey")
            return false
        }

        if (isInterval) {
            // The old step future is cancelled before a new one is made, so the task does not end
            // up with two repeating step jobs.
            scheduledTask.getExecuteFuture()?.let(scheduler::cancelFuture)

            // 重新调度，Scheduler 会根据当前时间和 duration 计算正确的延迟
            val newFuture = scheduler.scheduleExecuted(scheduledTask, isReset)

            // On failure the old future stays cancelled and false is returned.
            if (newFuture == null) {
                ObserveLog.error("TaskScheduler", "Failed to refresh task step interval: $taskKey")
                return false
            }

            scheduledTask.setExecuteFuture(newFuture)
            ObserveLog.info("TaskScheduler", "Task step interval refreshed: $taskKey")
        } else {
            // The finish job is swapped the same way; its new delay counts from the recorded start
            // time.
            scheduledTask.getCompleteFuture()?.let(scheduler::cancelFuture)

            val newFuture = scheduler.scheduleCompleted(scheduledTask, isReset)

            if (newFuture == null) {
                ObserveLog.error("TaskScheduler", "Failed to refresh task total interval: $taskKey")
                return false
            }

            scheduledTask.setCompleteFuture(newFuture)
            ObserveLog.info("TaskScheduler", "Task total interval refreshed: $taskKey")
        }

        return true
    }

    @Synchronized
    fun removeTask(taskKey: String): Boolean {
        // Removed from the map before cancelling, so the key can be added again at once; cancel
        // does nothing if finish already ran.
        val removed = tasks.remove(taskKey)
        return if (removed != null) {
            ObserveLog.info("TaskScheduler", "Task removed: $taskKey")
            removed.cancel()
            true
        } else {
            false.also { ObserveLog.warn("TaskScheduler", "Task has already removed $taskKey") }
        }
    }

    @Synchronized
    fun clearAll() {
        // Each task is cancelled before the map is cleared; TaskCallback is not called for these
        // tasks.
        tasks.values.forEach(ScheduledTask::cancel)
        tasks.clear()
        ObserveLog.info("TaskScheduler", "All tasks removed")
    }

    fun getComponent(): ComponentName? {
        return component
    }

    fun shutdown() {
        // Tasks are cancelled before the executor is shut down, so any queued callback finds them
        // inactive.
        clearAll()
        scheduler.shutdown()
        ObserveLog.info("TaskScheduler", "TaskScheduler shutdown")
    }

    @Synchronized
    fun isEmpty(): Boolean {
        return tasks.isEmpty()
    }

    fun setTaskKey(taskKey: String?) {
        this.taskKey = taskKey
    }

    fun setComponent(component: ComponentName?) {
        this.component = component
    }

    fun setPriority(minVersion: Int) {
        this.priority = minVersion
    }

    /**
     * Called from finish on the Scheduler thread, with the key of the finished task.
     */
    interface TaskCallback {
        fun onTaskCompleted(taskKey: String)
    }
}
