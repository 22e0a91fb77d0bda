package task

import android.os.Bundle
import app.observe.status.ObserveStatus
import app.task.ObserveTaskManager
import task.core.PreProcessor

class DefaultTaskHandler(taskKey: String) : PreProcessor(taskKey) {
    override fun getPriority(): Int {
        return 0
    }

    override fun getStatus(): ObserveStatus {
        return ObserveStatus.DEFAULT
    }

    override fun process(bundle: Bundle, callback: ObserveTaskManager.TaskCallback) {
        // Reports a fixed result at once and ignores the bundle.
        PreProcessor.notifyResult(3, getTaskKey(), 6, callback = callback)
    }
}
