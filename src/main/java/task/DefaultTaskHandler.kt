/*
 * Fallback preprocessor with type id 0 and the DEFAULT stop policy. Its processing ignores the
 * bundle and only calls PreProcessor.report with the fixed values 3 and 6 and the given callback.
 */
package task

import android.os.Bundle
import app.observe.status.ObserveStatus
import app.task.ObserveTaskManager
import task.core.PreProcessor

class DefaultTaskHandler(taskKey: String) : PreProcessor(taskKey) {
    override fun getTypeId(): Int {
        return 0
    }

    override fun getStopPolicy(): ObserveStatus {
        return ObserveStatus.DEFAULT
    }

    override fun doProcess(bundle: Bundle, callback: ObserveTaskManager.TaskCallback) {
        PreProcessor.report(3, taskKey, 6, callback = callback)
    }
}
