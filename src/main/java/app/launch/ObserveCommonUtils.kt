package app.launch

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import java.util.UUID

/**
 * Task keys, and the status Messages sent to a task's client: what 0 started, 1 update, 2 error,
 * 3 stopped, 4 force-stopped, each with its "taskKey" in the data (ObserveProvider reads them
 * back and hands the data on to the client's provider).
 */
object ObserveCommonUtils {
    private const val TAG = "ObserveCommonUtils"

    @JvmStatic
    fun generateTaskKey(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun sendTaskStarted(messenger: Messenger, taskKey: String?) = send(messenger, 0, taskKey, Bundle())

    @JvmStatic
    fun sendUpdateInfo(messenger: Messenger, data: String, taskKey: String?) =
        send(messenger, 1, taskKey, Bundle().apply { putString("data", data) })

    @JvmStatic
    fun sendTaskError(messenger: Messenger, errorCode: Int, taskKey: String?) =
        send(messenger, 2, taskKey, Bundle().apply { putInt("errorCode", errorCode) })

    @JvmStatic
    fun sendTaskStopped(messenger: Messenger, reason: Int, taskKey: String?) =
        send(messenger, 3, taskKey, Bundle().apply { putInt("reason", reason) })

    @JvmStatic
    fun sendTaskForceStopped(messenger: Messenger, limitExecutionTimeExceeded: Boolean, taskKey: String?) =
        send(messenger, 4, taskKey, Bundle().apply {
            putBoolean("limitExecutionTimeExceeded", limitExecutionTimeExceeded)
        })

    private fun send(messenger: Messenger, what: Int, taskKey: String?, data: Bundle) {
        data.putString("taskKey", taskKey)
        try {
            messenger.send(Message.obtain(null, what).apply { this.data = data })
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "send what=$what taskKey=$taskKey failed", e)
        }
    }
}
