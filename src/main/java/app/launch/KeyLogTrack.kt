/*
 * Times each task through a chain of stages and logs start times and elapsed milliseconds.
 * startTask puts a TaskTimeRecord into a concurrent map keyed by task key. Each startX method
 * stamps one field of that record with the current time, and the matching endX method subtracts
 * that stamp from now to log the stage's duration. endPolling also sends the task's counters and
 * the polling duration to ObserveTracker, and endTask removes the record and reports the total run
 * time. When no record exists for a key, a stage method only logs a warning, so calls made before
 * startTask or after endTask change nothing.
 */
package app.launch

import app.observe.status.ObserveMessageText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import task.core.Task
import od.ObserveTracker

object KeyLogTrack {

    /**
     * Shared by every stage method; the concurrent map lets tasks on different threads add, read
     * and remove their own entries.
     */
    private val records = ConcurrentHashMap<String, TaskTimeRecord>()
    /**
     * Turns epoch millis into local wall-clock text for the log lines only; durations are plain
     * subtraction and never pass through it.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * startTime is fixed at creation. The other stamps stay 0 until their own startX method sets
     * them, and each endX method reads only the stamp for its own stage.
     */
    data class TaskTimeRecord(
        val key: String,
        val startTime: Long,
        var queueTime: Long = 0L,
        var observeOnceStartTime: Long = 0L,
        var naviStartTime: Long = 0L,
        var collectStartTime: Long = 0L,
        var h5ParserStartTime: Long = 0L,
        var extractStartTime: Long = 0L,
        var dispatchStartTime: Long = 0L
    )


    fun getRecord(taskKey: String): TaskTimeRecord? {
        return records[taskKey]
    }

    /**
     * putIfAbsent makes the check and the insert one atomic step, so two racing calls leave
     * exactly one record. Example: if the task is started at 1000 and again at 1500, the second
     * call only warns, the record keeps 1000, and endTask at 3000 logs 2000ms.
     */
    fun startTask(type: String, taskKey: String) {
        val newRecord = TaskTimeRecord(taskKey, System.currentTimeMillis())
        val existing = records.putIfAbsent(taskKey, newRecord)


        existing?.let {
            ObserveLog.warn(
                "KeyLogTrack", "任务[$type:$taskKey]：已存在，启动时间：" +
                        "${timeFormat.format(it.startTime)}"
            )
            return
        }
        ObserveLog.info(
            "KeyLogTrack", "任务[$type:$taskKey]：启动，时间：" +
                    "${timeFormat.format(newRecord.startTime)}"
        )
    }

    /**
     * 进入调度队列
     */
    fun enterQueue(taskKey: String) {
        // Sets queueTime, which endQueue measures from, so enterQueue must come before endQueue
        // for the same key.
        val record = getRecord(taskKey)
        if (record != null) {
            record.queueTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：入调度队列，时间：${timeFormat.format(record.queueTime)}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：入调度队列，但任务信息不存在")
        }
    }

    fun endPreprocess(taskKey: String) {
        // Has no stamp of its own and measures from startTask instead: a task started at 1000 and
        // ended here at 1250 logs 250ms.
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：预处理结束，已运行：" +
                        "${System.currentTimeMillis() - record.startTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：预处理结束，但任务信息不存在")
        }
    }

    fun startPolling(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            // This stamp is the only value endPolling takes from the record; the counters it
            // reports come from the Task itself.
            record.observeOnceStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始轮询，时间：" +
                        "${timeFormat.format(record.observeOnceStartTime)}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始轮询，但任务信息不存在")
        }
    }

    fun endPolling(task: Task<*>) {
        val key = task.taskKey
        val record = getRecord(key)
        if (record != null) {
            // Example: with observeOnceStartTime at 5000 and the clock at 5800, the same 800 goes
            // to both the tracker and the log.
            val duration = System.currentTimeMillis() - record.observeOnceStartTime
            // The tracker is only called when a record exists, so polling that ends for an unknown
            // key is logged but not reported.
            ObserveTracker.trackObservePolling(
                ObserveUtils.getAppContext(),
                task.taskKey,
                task.totalCount,
                task.successCount,
                task.h5ParseCount,
                task.parseState,
                task.failureCount,
                task.errorCode,
                duration
            )
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$key]：轮询结束，共耗时：" +
                        "${duration}ms",
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$key]：轮询结束，但任务信息不存在")
        }
    }

    fun startNavigate(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            // endNavigate measures from this stamp, so navigation must be started and ended under
            // the same task key.
            record.naviStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始导航到应用窗口，时间：${timeFormat.format(record.naviStartTime)}"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始导航到应用窗口，但任务信息不存在")
        }
    }

    fun endNavigate(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：导航到应用窗口结束，导航耗时：" +
                        "${System.currentTimeMillis() - record.naviStartTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：导航到应用窗口结束，但任务信息不存在")
        }
    }

    fun startH5Parse(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            // endH5Parse reads this stamp; a second startH5Parse before the end overwrites it, and
            // the later start wins.
            record.h5ParserStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始h5数据解析，时间：" +
                        "${timeFormat.format(record.h5ParserStartTime)}"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始h5数据解析，但任务信息不存在")
        }
    }

    fun endH5Parse(taskKey: String) {
        // The end methods read the record but never change it, so calling one twice logs two
        // growing durations from the same start.
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：h5解析数据结束，采集耗时：" +
                        "${System.currentTimeMillis() - record.h5ParserStartTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：h5解析数据结束，但任务信息不存在")
        }
    }

    fun startCollect(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            // Collection, extraction and dispatch each keep their own stamp, so these stages can
            // overlap without disturbing one another's timing.
            record.collectStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始采集数据，时间：" +
                        "${timeFormat.format(record.collectStartTime)}"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始采集数据，但任务信息不存在")
        }
    }

    fun endCollect(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：采集数据结束，采集耗时：" +
                        "${System.currentTimeMillis() - record.collectStartTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：采集数据结束，但任务信息不存在")
        }
    }

    fun startExtract(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            record.extractStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始提取字段，时间：" +
                        "${timeFormat.format(record.extractStartTime)}"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始提取字段，但任务信息不存在")
        }
    }

    fun endExtract(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：提取字段结束，提取耗时：" +
                        "${System.currentTimeMillis() - record.extractStartTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：提取字段结束，但任务信息不存在")
        }
    }

    fun startDispatch(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            // endDispatch subtracts this value from the current time, e.g. a stamp of 9000 and a
            // call at 9120 log 120ms.
            record.dispatchStartTime = System.currentTimeMillis()
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：开始派发结果，时间：" +
                        "${timeFormat.format(record.dispatchStartTime)}"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：开始派发结果，但任务信息不存在")
        }
    }

    fun endDispatch(taskKey: String) {
        val record = getRecord(taskKey)
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：派发结果结束，派发耗时：" +
                        "${System.currentTimeMillis() - record.dispatchStartTime}ms"
            )
        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：派发结果结束，但任务信息不存在")
        }
    }

    fun endQueue(taskKey: String) {
        val record = getRecord(taskKey)
        // Measures from queueTime, which enterQueue sets, so the figure covers the whole stay in
        // the scheduling queue.
        if (record != null) {
            ObserveLog.info(
                "KeyLogTrack",
                "任务[$taskKey]：出调度队列，调度耗时共计：" +
                        "${System.currentTimeMillis() - record.queueTime}ms"
            )

        } else {
            ObserveLog.warn("KeyLogTrack", "任务[$taskKey]：出调度队列，但任务信息不存在")
        }
    }

    fun endTask(taskKey: String, code: Int) {
        // The ended task's record goes, so a later startTask with the same key starts anew.
        val record = records.remove(taskKey)
        if (record != null) {
            // The total runs from the record's creation in startTask, not from any stage stamp.
            val duration = System.currentTimeMillis() - record.startTime
            ObserveLog.info(
                "KeyLogTrack", "任务[$taskKey]：结束，原因：" +
                        "${ObserveMessageText.describe(code)}，总时长：" +
                        "${duration}ms"
            )
            // Only tasks that have a record are reported.
            ObserveTracker.trackStopObserve(ObserveUtils.getAppContext(), taskKey, duration, code)
        } else {
            ObserveLog.warn(
                "KeyLogTrack", "任务[$taskKey]：结束，原因：" +
                        "${ObserveMessageText.describe(code)}，但任务信息不存在"
            )
        }
    }
}
