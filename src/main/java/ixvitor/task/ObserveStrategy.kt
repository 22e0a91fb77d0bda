/*
 * Defines observation hooks whose defaults give a strategy that is disabled, has zero delay,
 * interval and timeout, creates no task and saves nothing.
 */
package ixvitor.task

import android.content.Context
import android.graphics.Bitmap
import com.oplus.ixvitor.task.TaskInfo
import task.DefaultTaskHandler
import task.core.PreProcessor
import task.core.Task

/**
 * 观察任务的可替换策略
 */
interface ObserveStrategy {

    /**
     * 是否启用
     */
    fun isEnabled(): Boolean = false

    /**
     * 创建任务
     */
    fun createTask(taskInfo: TaskInfo): Task<*>? = null

    /**
     * 任务固定延迟
     */
    fun delayMillis(): Long = 0L

    /**
     * 任务执行间隔
     */
    fun intervalMillis(): Long = 0L

    /**
     * 创建任务处理器
     */
    fun createTaskHandler(context: Context, observeType: String, taskKey: String): PreProcessor {
        // The default handler depends only on taskKey, and context and observeType are unused
        // here.
        return DefaultTaskHandler(taskKey)
    }

    /**
     * 超时
     */
    fun timeoutMillis(): Long = 0L

    /**
     * 保存图片
     */
    fun saveBitmap(context: Context, bmp: Bitmap) : Unit {}
}
