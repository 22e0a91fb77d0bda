/*
 * Turns changes in the visible task list into delayed status callbacks for one watched package or
 * task label: 1 after it has left the visible tasks, 2 after it is in the foreground on screen.
 * Each report waits 1000 ms on a single-thread scheduled executor, and a newer event can cancel
 * the opposite pending report. The caller's thread and the executor thread share the pending flags
 * and futures, and the foreground pair is guarded by the listener's monitor.
 */
package app.sybevik

import android.app.ActivityManager
import app.launch.ObserveLog
import app.launch.TaskUtil
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TaskInfoChangeListener(
    private val callback: StatusCallback,
    private val packageName: String?,
    private val targetLabel: String?,
    private val userId: Int? = null
) {

    companion object {
        private const val LOG_TAG = "ActivityTaskInfoChangeListener"

        private fun notifyBackgroundSettled(listener: TaskInfoChangeListener) {
            listener.backgroundPending = false
            listener.callback.onStatusChanged(1)
        }

        private fun notifyForegroundSettled(listener: TaskInfoChangeListener) {
            ObserveLog.info(LOG_TAG, "onVisibleTasksInfoChange package:${listener.packageName}/${listener.targetLabel} notify change to foreground_in_screen")
            synchronized(listener) {
                // Pending stays true if a newer foreground report is already scheduled with a
                // positive delay; with no future, or one that is already due, it is cleared.
                if (listener.foregroundFuture?.let { it.getDelay(TimeUnit.MILLISECONDS) <= 0 } != false) {
                    listener.foregroundPending = false
                }
            }
            listener.callback.onStatusChanged(2)
        }
    }

    private var executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var foregroundFuture: ScheduledFuture<*>? = null
    @Volatile
    private var foregroundPending = false
    private var backgroundFuture: ScheduledFuture<*>? = null
    private var backgroundPending = false

    /**
     * Cancels both reports with interruption and stops the executor; later schedule calls are
     * rejected, and the catch in onVisibleTasksChanged logs that error.
     */
    fun release() {
        foregroundFuture?.cancel(true)
        backgroundFuture?.cancel(true)
        executor.shutdown()
    }

    /**
     * A non-empty label takes precedence and is resolved to a task id. With no label the package
     * check is used, and if both are empty the result is false. Any exception in the label lookup
     * leaves the result false.
     */
    private fun isTargetInForeground(): Boolean = if (!targetLabel.isNullOrEmpty() || packageName.isNullOrEmpty()) {
        if (targetLabel.isNullOrEmpty()) {
            false
        } else {
            var isFront = false
            kotlin.runCatching {
                val taskId = TaskUtil.getTaskIdByLabel(targetLabel, userId)
                isFront = TaskUtil.isAppletFrontInScreen(taskId)
                ObserveLog.info(LOG_TAG, "is Applet FrontInScreen: $isFront")
            }
            isFront
        }
    } else {
        TaskUtil.isAppForegroundInScreen(packageName, userId).also { ObserveLog.info(LOG_TAG, "is App ForegroundInScreen: $it") }
    }

    /**
     * Debounces visibility changes of the watched package or label: status 1 is reported when it left
     * the visible tasks, status 2 when it is in the foreground on screen.
     */
    fun onVisibleTasksChanged(tasks: List<ActivityManager.RunningTaskInfo?>?) {
        kotlin.runCatching {
            if (tasks != null) {
                if (packageName.isNullOrEmpty() && targetLabel.isNullOrEmpty()) {
                    // Returns from the whole method, since runCatching is inline; with neither
                    // criterion set, any non-null task would count as a match.
                    return
                }
                // A task matches only when each non-empty criterion matches; with only a package
                // given, any task whose base activity has that package counts.
                val matched = tasks.any { taskInfo ->
                    taskInfo != null && (packageName.isNullOrEmpty() || taskInfo.baseActivity?.packageName == packageName) && (targetLabel.isNullOrEmpty() || taskInfo.taskDescription?.label == targetLabel)
                }
                if (!matched) {
                    if (foregroundPending) {
                        foregroundPending = false
                        val cancelled = foregroundFuture?.cancel(true)
                        ObserveLog.info(LOG_TAG, "onVisibleTasksInfoChange cancel foreground notify:$cancelled")
                    }
                    // The background timer starts only once per absence, so further non-matching
                    // events do not push the report back: misses at 0 ms and 500 ms give status 1
                    // at 1000 ms.
                    if (!backgroundPending) {
                        backgroundPending = true
                        backgroundFuture?.cancel(true)
                        val delayed = executor
                        val listener = this
                        backgroundFuture = delayed.schedule({ notifyBackgroundSettled(listener) }, 1000L, TimeUnit.MILLISECONDS)
                    }
                } else if (matched && isTargetInForeground()) {
                    if (backgroundPending) {
                        backgroundPending = false
                        backgroundFuture?.cancel(true)
                    }
                    ObserveLog.info(LOG_TAG, "onVisibleTasksInfoChange wait to notify:$packageName/$targetLabel change to foreground_in_screen")
                    val delayed = executor
                    val listener = this
                    val runnable = Runnable { notifyForegroundSettled(listener) }
                    // Every foreground event restarts the timer: events at 0 ms and 400 ms give
                    // one status 2 at about 1400 ms.
                    synchronized(this) {
                        foregroundPending = true
                        foregroundFuture?.cancel(true)
                        foregroundFuture = delayed.schedule(runnable, 1000L, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }.onFailure {
            ObserveLog.error(LOG_TAG, "onVisibleTasksInfoChange error: $it")
        }
    }

    interface StatusCallback {
        fun onStatusChanged(status: Int)
    }
}
