/*
 * Declares a task's key, timing, enabled and version properties and its start, execute and finish
 * calls; startTime and duration default to zero.
 */
package task.core

/**
 * 任务生命周期和运行控制接口
 */
interface TaskControl{
    /**
     * 获取任务唯一标识
     */
    val taskKey: String
    /**
     * 获取是否希望延迟模式
     * @return 是否需要进行延迟建立功能
     */
    val isEnabled: Boolean

    val startTime: Long
        get() = 0L

    val endTime: Long

    val duration: Long
        get() = 0L

    val version: Long

    fun sendStart()

    fun onExecuted()

    fun finish()
}
