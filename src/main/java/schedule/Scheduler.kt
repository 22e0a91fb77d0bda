/*
 * Wraps one single-thread scheduled executor that runs the start, repeating step and finish
 * callbacks of TaskControl objects, with all times in milliseconds. scheduleAll queues the three
 * first jobs and writes their futures into an array the caller supplies. scheduleExecuted and
 * scheduleCompleted later replace the step or finish job, and use computeDelay to keep the timing
 * from a recorded timestamp. Every job shares the one thread, so callbacks within a Scheduler
 * never run at the same time, and a slow callback holds back the others.
 */
package schedule

import app.launch.ObserveLog
import task.core.TaskControl
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class Scheduler {
    /**
     * One thread per Scheduler; createThread marks it daemon so it does not keep the JVM alive.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { createThread(it) }

    companion object {
        /**
         * Shared by all Scheduler instances, so thread names stay distinct, e.g. Scheduler_0,
         * Scheduler_1.
         */
        private val threadCounter = AtomicInteger(0)

        fun createThread(
            worker: Runnable,
        ): Thread {
            return Thread(worker, "Scheduler_${threadCounter.getAndIncrement()}").apply {
                this.isDaemon = true
            }
        }
    }

    // 计算延迟时间
    fun computeDelay(
        baseTimestamp: Long,
        interval: Long,
        defaultDelay: Long,
        useDefault: Boolean,
    ): Long {
        // A base of zero or less, or a reset request, skips the timestamp arithmetic and returns
        // defaultDelay unchanged.
        return if (baseTimestamp <= 0 || useDefault) {
            // 首次执行或重置状态，使用默认延迟
            defaultDelay
        } else {
            // 计算下次执行时间
            val current = System.currentTimeMillis()
            // Example: base 1000, interval 500 and now 1200 give deadline 1500 and delay 300; at
            // now 1700 the delay of -200 is raised to 0, so the job runs at once.
            val deadline = baseTimestamp + interval
            val delay = deadline - current
            delay.coerceAtLeast(0)
        }
    }

    // 取消任务（允许为空）
    fun cancelFuture(future: ScheduledFuture<*>?) {
        // Passing true interrupts the job if it is running; a null future is ignored.
        future?.cancel(true)
    }

    fun scheduleAll(
        observable: TaskControl,
        outFutures: Array<ScheduledFuture<*>?>,
    ) {
        ObserveLog.debug("Scheduler", "schedule ${observable.taskKey}, execute every ${observable.endTime}ms until ${observable.version}ms!")
        // Jobs due at the same moment run in submission order on this executor, so this zero-delay
        // start job runs before the first step job, which also has delay 0.
        outFutures[0] = executor.schedule({ observable.sendStart() }, 0, TimeUnit.MILLISECONDS)
        // Futures go to index 0 for start, 1 for step and 2 for finish, so the array needs at
        // least three slots.
        outFutures[1] = scheduleRepeating(observable, 0)
        outFutures[2] = executor.schedule({ observable.finish() }, observable.version, TimeUnit.MILLISECONDS)
    }

    fun scheduleCompleted(
        observable: TaskControl,
        isReset: Boolean,
    ): ScheduledFuture<*>? {
        // The base is the time sendStart ran and the interval is version, so finish lands at start
        // plus version. Example: started at 10000, version 60000 and now 40000 give 30000. Before
        // any start, or on reset, the full version delay counts from now.
        val delay =
            computeDelay(observable.duration, observable.version, observable.version, isReset)
        val totalInterval = observable.version
        ObserveLog.debug("Scheduler", "scheduleCompleted ${observable.taskKey}, delay: ${delay}ms, total interval: ${totalInterval}ms")
        // Scheduling failures, such as rejection after shutdown, are logged and returned as null.
        return try {
            executor.schedule(
                { observable.finish() },
                delay,
                TimeUnit.MILLISECONDS,
            )
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable("Scheduler", "Failed to schedule completed task: ${observable.taskKey}", e)
            null
        }
    }

    fun scheduleExecuted(
        observable: TaskControl, isReset: Boolean,
    ): ScheduledFuture<*>? {
        // startTime is the time of the last step and endTime the step interval, so the next step
        // keeps its spacing; with no step yet, or on reset, the default of 0 runs it immediately.
        val delay = computeDelay(observable.startTime, observable.endTime, 0, isReset)
        ObserveLog.debug("Scheduler", "scheduleExecuted ${observable.taskKey}, delay: ${delay}ms, interval: ${observable.endTime}ms")
        return try {
            scheduleRepeating(
                observable = observable,
                initialDelay = delay,
            )
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable("Scheduler", "Failed to schedule executed task: ${observable.taskKey}", e)
            null
        }
    }

    fun scheduleRepeating(
        observable: TaskControl,
        initialDelay: Long,
        stepInterval: Long = observable.endTime,
    ): ScheduledFuture<*> {
        // Enabled tasks use a fixed delay, counted from the end of the previous run. Others use a
        // fixed rate, counted from scheduled start times, so late runs can follow one another back
        // to back. Both reject a step interval of zero or less.
        return if (observable.isEnabled) {
            executor.scheduleWithFixedDelay(
                { observable.onExecuted() },
                initialDelay,
                stepInterval,
                TimeUnit.MILLISECONDS,
            )
        } else {
            executor.scheduleAtFixedRate(
                { observable.onExecuted() },
                initialDelay,
                stepInterval,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    // 关闭调度器
    fun shutdown() {
        ObserveLog.debug("Scheduler", "shutdown")
        // Stops new jobs from being accepted; it does not wait for a running callback to end.
        executor.shutdown()
    }
}
