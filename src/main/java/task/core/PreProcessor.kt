package task.core

import android.os.Bundle
import app.launch.ObserveLog
import app.observe.config.ObserveConfigManager
import app.observe.config.ObserveSettingBase
import app.observe.status.ObserveStartStatus
import app.observe.status.ObserveStatus
import app.task.ObserveTaskManager
import com.oplus.ixvitor.task.TaskInfo

/**
 * Checks a start request of one observe type and builds its task info, which
 * [ObserveTaskManager] hands to the work service; the outcome goes to the callback through
 * [report].
 */
abstract class PreProcessor(val taskKey: String) {

    /**
     * The scene's settings in the basic observe config, read by [prepare]; null when the config
     * has no scene of this type.
     */
    var config: Config? = null
        private set

    /**
     * The settings of one scene, with the activities that the basic config excludes from every
     * scene.
     */
    class Config(setting: ObserveSettingBase, val isSupportAppClone: Boolean, val excludeActivity: MutableList<String>) {
        val interval: Long = setting.intervalMillis
        val executionDuration: Long = setting.executionDuration
    }

    /** Reads the settings of the scene [type]. */
    open suspend fun prepare(type: String) {
        val basicConfig = ObserveConfigManager.loadBasicConfig()
        config = basicConfig?.settings?.firstOrNull { it.scene == type }?.let {
            Config(it, it.isSupportAppCloneValue(), basicConfig.excludeActivity.toMutableList())
        }
        ObserveLog.debug(TAG, "prepare: type = $type, interval = ${config?.interval}, duration = ${config?.executionDuration}")
    }

    abstract fun doProcess(bundle: Bundle, callback: ObserveTaskManager.TaskCallback)

    abstract fun getTypeId(): Int

    open fun getStopPolicy(): ObserveStatus = ObserveStatus.DEFAULT

    open fun createTask(): Task<*>? = null

    companion object {
        private const val TAG = "PreProcessor"

        /** Hands the outcome to [callback]: status 0 with the task info, else 3 and the error code. */
        fun report(
            status: Int,
            taskKey: String,
            errorCode: Int,
            taskInfo: TaskInfo? = null,
            callback: ObserveTaskManager.TaskCallback
        ) {
            ObserveLog.info(TAG, "report: taskKey = $taskKey, status = $status, errorCode = $errorCode")
            callback.onTaskResult(ObserveStartStatus(status, taskKey, errorCode, taskInfo))
        }
    }
}
