/*
 * Holds tasks in one process-wide ConcurrentHashMap keyed by taskKey, callable from several
 * threads. Lookups by predicate or class scan the values in the map's unspecified order.
 */
package app.task

import java.util.concurrent.ConcurrentHashMap
import task.core.Task

object TaskRegistry {
    private val tasks = ConcurrentHashMap<String, Task<*>>()

    fun addTask(task: Task<*>): Task<*>? {
        // A task with an existing key replaces the old one, which is returned; the result is null
        // when the key was new.
        return tasks.put(task.taskKey, task)
    }

    fun containsTask(taskKey: String): Boolean {
        return tasks.containsKey(taskKey)
    }

    /**
     * 查找满足条件(predicate)的第一个任务
     *
     * 遍历注册表中的所有任务，返回第一个使 predicate 返回 true 的任务。
     * 遍历顺序取决于 ConcurrentHashMap 的迭代顺序（不保证与插入顺序一致）。
     *
     * @param predicate 任务筛选条件，入参为任务对象，返回 true 表示匹配
     * @return 第一个匹配的 Task 对象；未找到时返回 null
     */
    fun findTask(predicate: (Task<*>) -> Boolean): Task<*>? {
        tasks.values.forEach { task ->
            if (predicate(task)) return task
        }
        return null
    }

    fun <T : Task<*>> findTaskByClass(taskClass: Class<T>): Task<*>? {
        // isInstance also matches subclasses; with several matches, which one is returned depends
        // on map iteration order.
        return tasks.values.firstOrNull { taskClass.isInstance(it) }
    }

    fun getTask(taskKey: String): Task<*>? {
        return tasks[taskKey]
    }

    fun <T : Task<*>> countTasksByClass(taskClass: Class<T>): Int {
        val tasksValue = tasks.values
        // Subclass instances are counted too; an empty map gives 0, the same as count would.
        return if (tasksValue.isEmpty()) 0 else tasksValue.count { taskClass.isInstance(it) }
    }

    val isEmpty: Boolean
        get() = tasks.isEmpty()

    fun removeTask(taskKey: String): Task<*>? {
        return tasks.remove(taskKey)
    }

    val taskCount: Int
        get() = tasks.size
}
