/*
 * Receives commands from bound clients through a Messenger and passes each one to the shared
 * ObserveTaskManager on the main thread. onBind hands out the Messenger's binder, and every
 * message a client sends arrives in ObserveHandler.handleMessage. That method picks a task-manager
 * call by the message code, passing either the task key or the whole data bundle.
 */
package com.oplus.ixvitor.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.launch.ObserveLog
import app.task.ObserveTaskManager

class ObserveService: Service() {
    companion object {
        private const val TAG = "ObserveService"

        private const val MSG_START_TASK = 0
        private const val MSG_DELAY_TASK = 1
        private const val MSG_RESUME_TASK = 2
        private const val MSG_STOP_TASK = 3
        private const val KEY_TASK_KEY = "taskKey"

        /**
         * Kept in the companion object, so it is one reference shared by every instance and by the
         * nested handler, which holds no outer reference.
         */
        private var taskManager: ObserveTaskManager? = null
    }
    /**
     * Bound to the main looper, so handleMessage runs on the main thread, one message at a time.
     */
    private val handler: ObserveHandler = ObserveHandler(Looper.getMainLooper())
    private val messenger: Messenger = Messenger(handler)

    class ObserveHandler(looper: Looper) : android.os.Handler(looper) {
        override fun handleMessage(msg: Message) {
            ObserveLog.dumpBundle(msg.data)
            when(msg.what) {
                MSG_START_TASK -> {
                    ObserveLog.info(TAG,"startTask")
                    msg.data?.let {
                        taskManager?.startTask(it)
                    }
                }
                // Code 1 calls onTaskBound and code 2 calls onTaskUnbound, both keyed by the
                // taskKey string; a message without that string is ignored.
                MSG_DELAY_TASK -> {
                    ObserveLog.debug(TAG,"pauseTask ")
                    val taskKey = msg.data.getString(KEY_TASK_KEY)
                    if (taskKey != null) {
                        taskManager?.onTaskBound(taskKey)
                    }
                }
                MSG_RESUME_TASK -> {
                    ObserveLog.debug(TAG,"resumeTask ")
                    val taskKey = msg.data.getString(KEY_TASK_KEY)
                    if (taskKey != null) {
                        taskManager?.onTaskUnbound(taskKey)
                    }
                }
                MSG_STOP_TASK -> {
                    ObserveLog.info(TAG,"stopTask")
                    msg.data?.let {
                        taskManager?.stopTask(it)
                    }
                }
                else -> {
                    ObserveLog.error(TAG, "handleMessage: 未知消息${msg.what}")
                    // Unknown codes are logged and then given to Handler's default handling.
                    super.handleMessage(msg)

                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    override fun onCreate() {
        super.onCreate()
        taskManager = ObserveTaskManager.getOrCreate(applicationContext)
    }

    override fun onDestroy() {
        ObserveLog.debug(TAG, "onDestroy")
        super.onDestroy()
        // Drops messages still queued, so none reach the task manager after destruction.
        handler.removeCallbacksAndMessages(null)
    }
}
