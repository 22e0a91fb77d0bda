/*
 * Wraps a TTTaxiTaskInfo as a task that, once registered, binds a TTTaxiExecutor and listens for
 * status changes of its target package. On status 2 it clears the ZenteLio parameters for that
 * package's task id. onPrepare undoes this: it removes and releases the listener, releases the
 * WebView process client and clears the same parameters.
 */
package app.taxi

import app.zentelio.ZenteLioWindowWrapper
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.launch.TaskUtil
import app.task.TaskChangeMonitor
import app.sybevik.TaskInfoChangeListener
import com.oplus.ixvitor.impl.tttaxi.TTTaxiTaskInfo
import task.core.Task

/**
 * 出行大类（打车类）观察任务实体。
 *
 * 继承自 [Task]，封装了出行大类观察任务的完整生命周期管理，
 * 包括任务准备、注册和资源释放等操作。
 *
 */
class TaxiTask(taskInfo: TTTaxiTaskInfo) : Task<TTTaxiTaskInfo>(taskInfo) {

    companion object {
        private const val TAG = "TTTaxiTask"
    }

    /**
     * Built once in init for componentName's package and shared by onRegistered, which adds it,
     * and onPrepare, which removes and releases it.
     */
    private val appChangeObserver: TaskInfoChangeListener

    // 标记 appChangeCallback 是否已执行，防止多次执行
    @Volatile
    var isAppChangeHandled = false

    init {
        appChangeObserver = TaskInfoChangeListener(
            object : TaskInfoChangeListener.StatusCallback {
                override fun onStatusChanged(status: Int) {
                    ObserveLog.info(TAG, "appChangeCallback status = " + status + " packageName:" + this@TaxiTask.packageName)
                    when (status) {
                        //当前包名前台任务组出现退到后台
                        2 -> {
                            // Uses the task's own component package to look up the current task id
                            // and clear its ZenteLio parameters; the !! throws if the package name
                            // is null.
                            val packageName = componentName.packageName
                            // 重置标志
                            isAppChangeHandled = false

                            val taskId = TaskUtil.getTaskIdByPackage(packageName!!)
                            //只要感知任务存粹退后台，拒识悬浮球就移除
                            ObserveLog.info(TAG, "appChangeCallback clearZenteLioParam by taskId:" + taskId)
                            ZenteLioWindowWrapper.clearZenteLioParam(taskId)
                        }
                    }
                }
            },
            componentName.packageName, null
        )
    }

    /**
     * 出行大类任务资源释放。
     *
     * 移除任务变化监听，释放 WebView 进程客户端，
     * 清理悬浮球并释放应用切换监听器。
     */
    override fun onPrepare() {
        // Removing the listener first stops status callbacks during teardown, and the observer is
        // released only after it is unregistered.
        TaskChangeMonitor.removeListener(appChangeObserver)
        //释放 WebView
        TTTaxiWebViewProcessClient.release(ObserveUtils.getAppContext())
        //清理悬浮球
        val packageName = componentName.packageName
        val taskId = TaskUtil.getTaskIdByPackage(packageName)
        ZenteLioWindowWrapper.clearZenteLioParam(taskId)

        appChangeObserver.release()
    }

    /**
     * 注册出行大类任务执行器。
     *
     * 创建并配置 [TTTaxiExecutor] 执行器实例，
     * 目标组件存在时注册任务变化监听。
     */
    override fun onRegistered() {
        bindExecutor(TTTaxiExecutor(this))
        ObserveLog.info(TAG, "targetComponent: " + componentName)
        // The listener is added only when a target component exists, while the executor is always
        // bound.
        if (componentName != null) {
            TaskChangeMonitor.addListener(appChangeObserver)
        }
    }

    /**
     * Returns the task info's target URL, not its taskKey.
     */
    fun taskKey2(): String? {
        return taskInfo.targetUrl
    }
}
