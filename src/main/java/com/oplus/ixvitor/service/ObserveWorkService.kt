/*
 * Runs observe tasks requested through start commands and keeps the process running in the
 * background while any task is registered. onStartCommand builds a Task from the TaskInfo extra,
 * registers this service as its callback and posts it to the TaskSchedulerManager. The scheduler
 * reports queue changes through onTaskQueued and onTaskDequeued, which move the work onto a
 * private worker thread. There the shared TaskRegistry is updated, and its empty-to-non-empty and
 * non-empty-to-empty transitions start and stop background running and camera monitoring; the last
 * removal also stops the service. Task callbacks are forwarded to the scheduler as interval
 * changes, or as a dequeue when the task finishes.
 */
package com.oplus.ixvitor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.launch.CameraStatusMonitor
import app.launch.KeyLogTrack
import app.launch.ObserveCommonUtils
import app.launch.ObserveLog
import app.task.TaskChangeMonitor
import app.task.TaskRegistry
import com.oplus.ixvitor.task.TaskInfo
import mivarix.MivaRixManager
import schedule.TaskSchedulerManager
import task.core.Task
import task.core.TaskFactory

/**
 * Runs queued observe tasks and keeps the process running in the background while tasks exist.
 */
class ObserveWorkService : Service(), TaskSchedulerManager.TaskListener, Task.Callback {

    /**
     * Created in onCreate and shut down in onDestroy; while it is null, the null-safe calls skip
     * scheduling.
     */
    private var taskScheduler: TaskSchedulerManager? = null

    /**
     * Started when the instance is built, so workerHandler accepts posts at once. Every registry
     * update and every change to runningInBackground goes through this one thread.
     */
    private val workerThread: HandlerThread = HandlerThread("WordService-BgThread").apply { start() }
    private val workerHandler: Handler = Handler(workerThread.looper)

    /**
     * These flags make each transition happen once. startBackgroundRunning is always paired with
     * a single stopBackgroundRunning, and startForeground succeeds at most once per instance.
     */
    private var runningInBackground = false
    private var foregroundStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ObserveLog.info(TAG, "ObserveWorkService -- created")
        createNotificationChannel()
        taskScheduler = TaskSchedulerManager(this)
        TaskChangeMonitor.register()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ObserveLog.info(TAG, "ObserveWorkService -- started")
        // Runs for every start command before the method is read, so even an intent with no method
        // gets the foreground check.
        startForegroundIfNeeded(intent)

        if (intent != null) {
            val methodName = intent.getStringExtra(KEY_METHOD)
            ObserveLog.debug(TAG, "  method name is $methodName")
            when (methodName) {
                METHOD_START_TASK -> {
                    // The class-typed getParcelableExtra overload exists from API 33 (TIRAMISU).
                    val taskInfo = intent.getParcelableExtra(KEY_TASK_INFO, TaskInfo::class.java)
                    ObserveLog.info(TAG, "Received task info: $taskInfo")
                    if (taskInfo != null) {
                        val task = TaskFactory.createTask(taskInfo)
                        if (task != null) {
                            ObserveLog.warn(TAG, "create task: $task")
                            task.registerCallback(this@ObserveWorkService)
                            // The task is not registered here; it enters TaskRegistry only when
                            // the scheduler calls back onTaskQueued.
                            taskScheduler?.postQueue(task)
                        } else {
                            ObserveLog.warn(TAG, "No task created")
                        }
                    } else {
                        ObserveLog.warn(TAG, "No task info found in intent")
                    }
                }
                METHOD_STOP_TASK -> {
                    // If the task's client supplied a messenger, it is told the task was
                    // force-stopped for exceeding its execution limit, and the task then ends
                    // through the same path as a normal finish. A key that is not registered gets
                    // no message, and onFinished does nothing for it.
                    intent.getStringExtra(KEY_TASK_KEY)?.let { taskKey ->
                        val task = TaskRegistry.getTask(taskKey)
                        task?.taskInfo?.messenger?.let { messenger ->
                            ObserveCommonUtils.sendTaskForceStopped(messenger, limitExecutionTimeExceeded = true, taskKey)
                        }
                        onFinished(taskKey)
                    } ?: ObserveLog.warn(TAG, "No taskKey found in intent")
                }
                else -> ObserveLog.warn(TAG, "No method name found in intent")
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        ObserveLog.info(TAG, "ObserveWorkService -- destroyed")
        TaskChangeMonitor.unregister()
        taskScheduler?.shutdown()
        // Also discards registry updates that were posted but not yet handled, so those tasks are
        // never added or removed.
        workerHandler.removeCallbacksAndMessages(null)
        // Keep-alive and camera monitoring are stopped on the worker thread, after any message in
        // progress.
        workerHandler.post {
            if (runningInBackground) stopKeepAlive()
            stopRunningInBackground()
        }
        // quitSafely still delivers messages that are already due, so the runnable posted above
        // runs before the thread ends.
        workerThread.quitSafely()
    }

    private fun startForegroundIfNeeded(intent: Intent?) {
        if (foregroundStarted) {
            ObserveLog.debug(TAG, "startForegroundIfNeeded: already started foreground, skip")
            return
        }

        // The service goes foreground only when the extra equals SERVICE_LAUNCH_TYPE_FOREGROUND
        // (0). A missing extra reads as -1, and a null intent gives false.
        val isForegroundService =
            intent != null && intent.getIntExtra(KEY_SERVICE_LAUNCH_TYPE, -1) == SERVICE_LAUNCH_TYPE_FOREGROUND
        ObserveLog.debug(TAG, "startForegroundIfNeeded: isForegroundService = $isForegroundService")
        if (!isForegroundService) return

        val notification = createNotification()
        try {
            // From API 34 (UPSIDE_DOWN_CAKE), a foreground service type is passed along with the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, FOREGROUND_SERVICE_TYPE_UPSIDE_DOWN_CAKE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // Set only after startForeground returns. If it throws, the flag stays false and the
            // next start command tries again.
            foregroundStarted = true
        } catch (e: Exception) {
            ObserveLog.error(TAG, "startForegroundIfNeeded: startForeground not allowed, run as background service. ${e.message}")
        }
    }

    private fun stopKeepAlive() {
        CameraStatusMonitor.stopMonitoring()
    }

    /**
     * Called only from handleTaskAdded, on the worker thread.
     */
    private fun startRunningInBackground() {
        if (!runningInBackground) {
            ObserveLog.info(TAG, "startRunningBg")
            MivaRixManager.startBackgroundRunning(this, PROC_REASON_CODE, PACKAGE_NAME)
            runningInBackground = true
        }
    }

    /**
     * Called from handleTaskRemoved and from the runnable posted in onDestroy, both on the worker
     * thread.
     */
    private fun stopRunningInBackground() {
        if (runningInBackground) {
            ObserveLog.info(TAG, "stopRunningBg")
            MivaRixManager.stopBackgroundRunning(this, PACKAGE_NAME)
            runningInBackground = false
        }
    }

    /* 注册通知通道 */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Test Service Channel",
            NotificationManager.IMPORTANCE_LOW         // user-visible but no sound
        ).apply { description = "Channel for Test Service" }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is done in onCreate, before any start command, so the channel exists by the time
        // startForeground posts the notification.
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Observer Worker Service")
            .setContentText("Service is running")
            .setSmallIcon(com.coloros.commons.R.drawable.ic_oppo_about_device)
            .setPriority(-1)
            .build()
    }

    override fun onTaskQueued(task: Task<*>) {
        // Posting queues the registry update on the worker thread, in the same order as dequeues
        // posted by onTaskDequeued.
        workerHandler.post { handleTaskAdded(task, this) }
    }

    override fun onTaskDequeued(taskKey: String) {
        workerHandler.post { handleTaskRemoved(taskKey, this) }
    }

    override fun onStarted(taskKey: String, isReset: Boolean) {
        // Callbacks for a key no longer in the registry are dropped, so a removed task cannot
        // change scheduler intervals.
        taskKey.takeIf { TaskRegistry.containsTask(it) }?.let {
            taskScheduler?.postStepIntervalChange(it, isReset)
        }
    }

    override fun onReset(taskKey: String, isReset: Boolean) {
        taskKey.takeIf { TaskRegistry.containsTask(it) }?.let {
            taskScheduler?.postTotalIntervalChange(it, isReset)
        }
    }

    /**
     * Ends a registered task by marking it not running and asking the scheduler to dequeue it. The
     * registry entry itself is removed only in handleTaskRemoved, and unknown keys are ignored.
     */
    override fun onFinished(taskKey: String) {
        TaskRegistry.getTask(taskKey)?.run {
            setRunning(false)
            taskScheduler?.postDequeue(taskKey)
        }
    }

    private companion object {
        private const val TAG = "ObserveWorkService"

        private const val NOTIFICATION_ID = 10289
        private const val CHANNEL_ID = "observer_worker_service_channel"

        private const val PROC_REASON_CODE = 256
        private const val PACKAGE_NAME = "ixviTor"

        private const val KEY_METHOD = "method"
        private const val METHOD_START_TASK = "startTask"
        private const val METHOD_STOP_TASK = "stopTask"
        private const val KEY_TASK_INFO = "task_info"
        private const val KEY_TASK_KEY = "taskKey"
        private const val KEY_SERVICE_LAUNCH_TYPE = "serviceLaunchType"
        private const val SERVICE_LAUNCH_TYPE_FOREGROUND = 0
        private const val FOREGROUND_SERVICE_TYPE_UPSIDE_DOWN_CAKE = 1073741824

        /**
         * Emptiness is checked before addTask, so only the first task triggers keep-alive. With an
         * empty registry, the first task starts background running and camera monitoring; a second
         * task finds the registry non-empty and is only added.
         */
        private fun handleTaskAdded(task: Task<*>, service: ObserveWorkService) {
            KeyLogTrack.enterQueue(task.taskKey)
            val registry = TaskRegistry
            if (registry.isEmpty) {
                // Start keep-alive on the transition from empty to non-empty
                service.startRunningInBackground()
                CameraStatusMonitor.startMonitoring(service.baseContext)
            }
            registry.addTask(task)
            ObserveLog.verbose(TAG, "onTaskAdded current data size is ${registry.taskCount}")
        }

        private fun handleTaskRemoved(taskKey: String, service: ObserveWorkService) {
            KeyLogTrack.endQueue(taskKey)
            val registry = TaskRegistry
            // The removed task, if any, is released. An unknown key removes nothing, yet the empty
            // check below still runs.
            registry.removeTask(taskKey)?.release()
            ObserveLog.verbose(TAG, "onTaskRemoved current data size is ${registry.taskCount}")
            if (registry.isEmpty) {
                // Stop keep-alive on the transition from non-empty to empty
                service.stopRunningInBackground()
                service.stopKeepAlive()
                // With no tasks left the service stops itself, which leads to onDestroy and its
                // cleanup.
                service.stopSelf()
            }
        }
    }
}
