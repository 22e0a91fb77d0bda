/*
 * Base class for an observed task built around a TaskInfo. It keeps the running flag, pass
 * counters and last outcome, and forwards start, error, data and stop messages to the remote
 * messenger. bindExecutor attaches the Executor, and onExecuted blocks the caller while that
 * executor's observeTask runs on the IO dispatcher. registerCallback links a death watcher to the
 * messenger's binder so that a dead remote process clears the messenger; release undoes this link.
 * Once running is false, every send method, onExecuted and finish do nothing.
 */
package task.core

import android.content.ComponentName
import android.os.IBinder
import app.launch.KeyLogTrack
import app.launch.ObserveCommonUtils
import app.launch.ObserveLog
import com.oplus.ixvitor.task.TaskInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 任务抽象基类，封装观测Agent运行任务基本能力
 */
abstract class Task<T: TaskInfo>(val taskInfo :T): TaskControl {
    /**
     * Starts true, so a new task counts as running until setRunning(false) succeeds.
     */
    private val running: AtomicBoolean = AtomicBoolean(true)
    private val logTag = this.javaClass.simpleName
    /**
     * Set only in registerCallback and only when the messenger has a binder; binderDied and
     * release use it to unlink.
     */
    private var deathWatcher: DeathWatcher? = null
    var callback: Callback? = null
        private set
    /**
     * Null until bindExecutor is called; onExecuted then skips observeTask but still logs polling
     * start and end.
     */
    private var executor: Executor<*>? = null
    protected var retryCount = 0
    protected var flag: Int = 0

    var totalCount = 0
        private set
    var successCount = 0
        private set
    var h5ParseCount = 0
        private set
    var failureCount = 0
        private set
    var timestamp: Long = 0
    /**
     * Empty after a failure, "0" after recordH5Parse and "1" after markSuccessFlag; recordSuccess
     * leaves it unchanged.
     */
    var parseState: String = ""
    /**
     * Last failure code as text: recordFailure(-14) stores "-14", recordFailure() stores "0", and
     * recordSuccess clears it to empty.
     */
    var errorCode = ""
        private set

    /** 开始上报 。 */
    override fun sendStart(){
        if(!isRunning) return
        val messager = taskInfo.messenger
        if(messager!=null) {
            ObserveCommonUtils.sendTaskStarted(messager, taskKey)
        }
    }

    /**
     * 开始任务执行
     * 同步阻塞方式等待任务完成
     *
     */
    override fun onExecuted(){
        if(!isRunning) return
        try{
            // runBlocking holds the calling thread until the IO work finishes. observeTask catches
            // its own errors, so the handlers below see failures from KeyLogTrack or the blocking
            // call itself.
            return runBlocking {
                // 在IO线程池中同步执行任务
                withContext(Dispatchers.IO) {
                    KeyLogTrack.startPolling(taskKey)
                    executor?.observeTask()
                    KeyLogTrack.endPolling(this@Task)
                }
            }

        } catch (e: InterruptedException) {
            ObserveLog.warn(logTag, "任务[$taskKey]执行被中断")
            executor?.getEndTime()
        } catch (e: Exception) {
            ObserveLog.error(logTag, "任务[$taskKey]执行异常: ${e.message}")
            executor?.getEndTime()
        }
    }
    override fun finish(){
        if(!isRunning) return
        // Reports the fixed reason 2 through sendFinish, which also notifies the local callback.
        sendFinish(2)
    }

    /** 释放任务持有的资源  */
    fun release() {
        // Subclass cleanup runs first. After binderDied has cleared the messenger there is no
        // binder, and unlinking is skipped.
        onPrepare()
        // 解除注册死亡通知
        val messenger = taskInfo.messenger
        deathWatcher?.let { messenger?.binder?.unlinkToDeath(it, 0) }
        callback = null
    }

    /** 在析构前调用  */
    open fun onPrepare(){
    }


    // DeathWatcher 定义
    private inner class DeathWatcher : IBinder.DeathRecipient {
        override fun binderDied() {
            val messenger = taskInfo.messenger
            // deathWatcher is non-null here because a watcher is linked only after being stored in
            // that field. Clearing the messenger makes later sends and release skip the remote
            // side.
            messenger?.binder?.unlinkToDeath(deathWatcher!!, 0)
            taskInfo.messenger = null
        }
    }

    // Callback 接口
    interface Callback {
        fun onStarted(taskKey: String, isReset: Boolean)
        fun onReset(taskKey: String, isReset: Boolean)
        fun onFinished(taskKey: String)
    }

    /**
     * 注册回调，并监听任务进程状态
     */
    fun registerCallback(callback: Callback){
        // The callback is stored even without a messenger or binder, and onRegistered runs in
        // every case.
        this.callback = callback

        val messenger = taskInfo.messenger
        if (messenger != null) {
            val binder = messenger.binder
            if (binder != null) {
                // Stored before linking so that binderDied and release find the same instance.
                deathWatcher = DeathWatcher()
                binder.linkToDeath(deathWatcher!!, 0)
            }
        }
        onRegistered()
    }


    /** 在回调注册成功后调用  */
    open fun onRegistered(){
        return
    }

    fun bindExecutor(executor: Executor<*>) {
        this.executor = executor
    }

    /**
     * Increments failures, stores the code and resets parseState to empty. totalCount is not
     * touched here, because Executor counts it before its checks.
     */
    fun recordFailure(errorCode: Int = 0) {
        failureCount += 1
        this.errorCode = errorCode.toString()
        parseState = ""
        ObserveLog.info(logTag, "Task[$taskKey] - Total: $totalCount, Success: $successCount, " +
                   "h5ParseCount: $h5ParseCount, Failure: $failureCount")
    }

    fun markSuccessFlag() {
        parseState = "1"
    }

    fun recordH5Parse() {
        h5ParseCount += 1
        parseState = "0"
         ObserveLog.info(logTag, "Task[$taskKey] - Total: $totalCount, Success: $successCount, " +
                    "H5Parse: $h5ParseCount, Failure: $failureCount")
    }

    /**
     * Clears errorCode but keeps parseState, so a flag set by markSuccessFlag or recordH5Parse
     * survives the success.
     */
    fun recordSuccess() {
        successCount += 1
        errorCode = ""
        ObserveLog.info(logTag, "Task[$taskKey] - Total: $totalCount, Success: $successCount, " +
                    "h5ParseCount: $h5ParseCount, Failure: $failureCount")
    }

    fun incrementTotal() {
        totalCount += 1
    }

    /**
     * Does nothing when stopped or when the messenger is null, for example after binderDied.
     */
    fun sendError(errorCode: Int) {
        if (!isRunning) return
        val messger = taskInfo.messenger
        if (messger != null) {
            ObserveCommonUtils.sendTaskError(messger, errorCode, taskKey)
        }
    }


    /**
     * 任务完结回调
     *
     * @param reason 结束原因
     */
    fun sendFinish(reason: Int) {
        if (!isRunning) return
        val taskKey = this.taskKey

        // The local callback is told first, even when no messenger exists; the remote stop message
        // goes out only when a messenger is present.
        ObserveLog.debug(logTag, "sendFinish: taskKey = $taskKey")

        // 回调本进程观测
        callback?.onFinished(taskKey)

        // 下发到远端
        val messager = taskInfo.messenger
        if (messager != null) {
            ObserveCommonUtils.sendTaskStopped(messager, reason, taskKey)
        }
    }

    fun sendData(data: String) {
        if (!isRunning) return

        val messager = taskInfo.messenger
        if (messager != null) {
            ObserveCommonUtils.sendUpdateInfo(messager, data, taskKey)
        }
    }



    /**
     * Changes the flag only when it differs from the requested value and returns whether it
     * changed. On a running task setRunning(false) returns true, and a second call returns false.
     */
    fun setRunning(running: Boolean): Boolean {
        val prev = if (running) {
            this.running.compareAndSet(false, true)
        } else {
            this.running.compareAndSet(true, false)
        }
        return prev
    }

    val isRunning: Boolean
        get() = running.get()



    companion object TaskCompanion

    /**
     * These properties read TaskInfo fields directly: minVersion is userId, versionCode is
     * targetTaskId, tags is excludeActivity, endTime is interval, isEnabled is delayMode and
     * version is executionDuration.
     */
    val minVersion: Int
        get() = taskInfo.userId

    val versionCode: Int
        get() {
            return taskInfo.targetTaskId
        }

    val tags: List<String>
        /**
         * 获取任务标签列表
         */
        get() {
            return taskInfo.excludeActivity
        }



    /**
     * Throws NullPointerException when targetComponent is null; packageName and Executor's
     * encrypted-app check depend on it.
     */
    val componentName: ComponentName
        // 返回目标组件名称
        get() = taskInfo.targetComponent!!


    /**
     * 获取应用包名
     * @return 目标应用包名
     */
    val packageName: String
        get() = componentName.packageName

    /**
     * Throws NullPointerException when taskInfo.taskKey is null; every send, log and KeyLogTrack
     * call reads it.
     */
    override val taskKey: String
        get() = taskInfo.taskKey!!

    override val endTime: Long
        get() = taskInfo.interval

    override val isEnabled: Boolean get() = taskInfo.delayMode

    override val version: Long
        get() = taskInfo.executionDuration
}
