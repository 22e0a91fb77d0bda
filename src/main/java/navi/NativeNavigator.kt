/*
 * Brings a target app to a wanted page and reports where it ended up. It looks up the app's task
 * by package, records the window state it started in, and picks one of four handlers for that
 * state. Each handler either runs the caller's callback for that state or follows a default path:
 * check the page, jump there, then check again. The handlers and helpers all write into one shared
 * Out object. After the handler finishes, the top task is looked up again and the Out goes to
 * callBack, or null goes to callBack if any exception was thrown.
 */
package navi

import android.content.ComponentName
import android.content.Context
import app.zentelio.ZenteLioWindowWrapper
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.launch.TaskUtil
import app.launch.WindowStates
import com.oplus.ixvitor.navi.INavigator
import kotlinx.coroutines.delay

class NativeNavigator : INavigator<NativeNavigator.In, NativeNavigator.Out>() {

    /**
     * dpWaitTime is the delay after a deep-link or package launch in jumpTo. fwWaitTime is the
     * delay after moving an existing task into the window in onBgHidden. Setting any on* callback
     * replaces the default handling for that window state.
     */
    data class In(
        override val context: Context,
        override val packageName: String,
        override val userId: Int? = null,
        val url: String? = null,
        val dpWaitTime: Long = 3000,
        val fwWaitTime: Long = 1000,
        val isTargetPage: (suspend (ComponentName?, Int?) -> Boolean)? = null,
        val jumpTo: (suspend (WindowStates.State) -> Boolean)? = null,
        val onAppNotStarted: (suspend () -> Unit)? = null,
        val onAppFg: (suspend (ComponentName?, Int?) -> Unit)? = null,
        val onAppBgHidden: (suspend (ComponentName?, Int?) -> Unit)? = null,
        val onAppBgVisible: (suspend (ComponentName?, Int?) -> Unit)? = null,
    ) : INavigator.In()

    /**
     * success starts false and only the default paths set it. origWinState keeps the state found
     * before any action was taken. component and taskId are overwritten every time refreshTopTask
     * runs.
     */
    data class Out(
        override var success: Boolean = false,
        var component: ComponentName? = null,
        var taskId: Int? = null,
        var origWinState: WindowStates.State = WindowStates.State.NOT_STARTED,
        var isJumped: Boolean = false
    ) : INavigator.Out()

    override suspend fun navigate(
        param: In,
        callBack: (Out?) -> Unit
    ) {
        try {
            // Step 0: 查找目标包名对应的任务
            val (topTaskId, topComponent) = findTopTask(param.packageName)
            // Starts with success false and with the task found in step 0, which may be null to
            // null.
            val navigateOut = Out(false, topComponent, topTaskId)

            ObserveLog.verbose(TAG, "1、开始导航到目标页面 ${param.packageName}")
            // Step 1: 获取当前任务状态
            val origWindowState = if (topComponent == null) {
                WindowStates.State.NOT_STARTED
            } else {
                WindowStates.resolve(
                    targetPkg = param.packageName,
                    userId = param.userId,
                    topVisible = true
                )
            }
            navigateOut.origWinState = origWindowState

            // Step 2: 根据状态分发处理
            when (origWindowState) {
                WindowStates.State.NOT_STARTED -> {
                    onNotStarted(param, navigateOut)
                }

                WindowStates.State.FOREGROUND -> {
                    onForeground(param, navigateOut)
                }

                WindowStates.State.BACKGROUND_INVISIBLE -> {
                    onBgHidden(param, navigateOut)
                }

                WindowStates.State.BACKGROUND_VISIBLE -> {
                    onBgVisible(param, navigateOut)
                }
            }

            // Step 3: 结束处理
            ObserveLog.verbose(TAG, "导航结束 $navigateOut")
            // The task is looked up again after the handler runs, so the Out given to the caller
            // shows the current task. This matters when a custom callback launched or moved the
            // app. The log line above prints the values from before this refresh.
            refreshTopTask(param, navigateOut)
            callBack(navigateOut)
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "navigate failed", e)
            // Any exception from a handler, a user lambda or the task lookup is reported as a null
            // result, not as an Out with success false.
            callBack(null)
        }
    }

    /**
     * 应用未启动的逻辑处理
     */
    private suspend fun onNotStarted(
        param: In,
        navigateOut: Out
    ) {
        ObserveLog.verbose(TAG, "2、目标应用处于未启动状态")
        // When a custom callback is given, success stays false because the callback returns Unit.
        // The same holds for the other three handlers.
        if (param.onAppNotStarted != null) {
            ObserveLog.verbose(TAG, "2-1、使用自定义方式处理")
            param.onAppNotStarted.invoke()
            return
        }
        // 使用默认方式处理
        ObserveLog.verbose(TAG, "2-2、使用默认方式处理，跳转并延时等待")

        // 根据配置跳转
        if (!jumpTo(param, navigateOut)) {
            ObserveLog.verbose(TAG, "跳转操作未执行")
            return
        }

        // 检查应用是否启动成功
        ObserveLog.verbose(TAG, "2-3、检查应用是否启动成功")
        // Looks up the task again after the jump. If the app still has no matching task, success
        // stays false.
        if (refreshTopTask(param, navigateOut)) {
            ObserveLog.verbose(TAG, "2-4、应用启动成功，检查是否为目标页面")
            navigateOut.success = isTargetPage(param, navigateOut.component, navigateOut.taskId)
        } else {
            ObserveLog.verbose(TAG, "应用未启动成功")
        }
    }

    /**
     * 应用处于前台逻辑处理
     */
    private suspend fun onForeground(
        param: In,
        navigateOut: Out
    ) {
        ObserveLog.verbose(TAG, "3、目标应用处于前台状态")
        if (param.onAppFg != null) {
            ObserveLog.verbose(TAG, "3-1、使用自定义方式处理")
            param.onAppFg.invoke(navigateOut.component, navigateOut.taskId)
            return
        }
        // 使用默认方式处理
        ObserveLog.verbose(TAG, "3-2、检查是否为目标页面")
        navigateOut.success = isTargetPage(param, navigateOut.component, navigateOut.taskId)
    }

    /**
     * 应用处于后台，且不可见逻辑处理
     */
    private suspend fun onBgHidden(
        param: In,
        navigateOut: Out
    ) {
        ObserveLog.verbose(TAG, "4、目标应用处于后台且不可见状态")
        if (param.onAppBgHidden != null) {
            ObserveLog.verbose(TAG, "4-1、使用自定义方式处理")
            param.onAppBgHidden.invoke(navigateOut.component, navigateOut.taskId)
            return
        }
        // 使用默认方式处理
        ObserveLog.verbose(
            TAG,
            "4-2、使用默认方式处理，将应用窗口[${navigateOut.taskId}]拉到无感视窗并延时等待"
        )
        // Fails when taskId is null or when the wrapper returns a value other than 0. In that case
        // there is no jump and success stays false.
        if (!startZenteLioWindow(param, navigateOut.taskId)) {
            ObserveLog.verbose(TAG, "拉起无感视窗失败")
            return
        }
        // 检查是否为目标页面
        ObserveLog.verbose(TAG, "4-3、检查是否为目标页面")
        // If the app is already on the target page after being moved into the window, no jump is
        // made.
        if (isTargetPage(param, navigateOut.component, navigateOut.taskId)) {
            ObserveLog.verbose(TAG, "已处于目标页面")
            navigateOut.success = true
            return
        }
        // 根据配置跳转
        ObserveLog.verbose(TAG, "4-4、应用内部跳转并延时")
        if (!jumpTo(param, navigateOut)) {
            ObserveLog.verbose(TAG, "跳转操作未执行")
            return
        }
        // 检查是否为目标页面
        ObserveLog.verbose(TAG, "4-5、检查是否为目标页面")
        navigateOut.success = isTargetPage(param, navigateOut.component, navigateOut.taskId)
    }

    /**
     * 应用处于后台，但可见逻辑处理
     */
    private suspend fun onBgVisible(
        param: In,
        navigateOut: Out
    ) {
        ObserveLog.verbose(TAG, "5、目标应用处于后台且可见状态")
        if (param.onAppBgVisible != null) {
            ObserveLog.verbose(TAG, "5-1、使用自定义方式处理")
            param.onAppBgVisible.invoke(navigateOut.component, navigateOut.taskId)
            return
        }
        // 5-2 检查是否为目标页面
        ObserveLog.verbose(TAG, "5-2、检查是否为目标页面")
        if (isTargetPage(param, navigateOut.component, navigateOut.taskId)) {
            ObserveLog.verbose(TAG, "已处于目标页面")
            navigateOut.success = true
            return
        }
        // 5-3 根据配置跳转
        ObserveLog.verbose(TAG, "5-3、应用内部跳转并延时")
        if (!jumpTo(param, navigateOut)) {
            ObserveLog.verbose(TAG, "跳转操作未执行")
            return
        }
        // 5-4 检查是否为目标页面
        ObserveLog.verbose(TAG, "5-4、检查是否为目标页面")
        navigateOut.success = isTargetPage(param, navigateOut.component, navigateOut.taskId)
    }

    suspend fun isTargetPage(param: In, component: ComponentName?, taskId: Int?): Boolean {
        // When no predicate is given, this returns true, so every default path that reaches a
        // check counts as a success.
        return param.isTargetPage?.invoke(component, taskId) ?: true
    }

    suspend fun jumpTo(param: In, out: Out): Boolean {
        // Jumps are tried in this order: the custom jumpTo lambda, then a deep link when url is
        // set, then launching the package into the window. The result is stored in isJumped even
        // when it is false.
        out.isJumped = if (param.jumpTo != null) {
            param.jumpTo.invoke(out.origWinState)
        } else if (param.url != null) {
            ObserveUtils.dpJump(param.context, param.packageName, param.url, delayTime = param.dpWaitTime)
        } else {
            val r = ZenteLioWindowWrapper.startZenteLioWindow(
                param.context,
                packageName = param.packageName,
                userId = param.userId
            ) == 0

            // A return value of 0 from the wrapper counts as started. Only then does it wait
            // dpWaitTime before the next page check.
            if (r) delay(param.dpWaitTime)
            r
        }
        return out.isJumped
    }

    suspend fun startZenteLioWindow(param: In, taskId: Int?):Boolean {
        if (taskId == null) {
            return false
        }
        // Unlike the launch in jumpTo, this moves the existing task by its id. The fwWaitTime
        // delay applies only when the move succeeded.
        val r = ZenteLioWindowWrapper.startZenteLioWindow(param.context, taskId) == 0
        if (r) delay(param.fwWaitTime)
        return r
    }

    fun refreshTopTask(param: In, navigateOut: Out): Boolean {
        val (newTaskId, newComponent) = findTopTask(param.packageName)
        navigateOut.component = newComponent
        navigateOut.taskId = newTaskId
        // Returns whether a matching task was found. When none was found, both fields are cleared
        // to null.
        return newComponent != null
    }

    /**
     * 根据包名查找
     * @param targetPkg 包名
     */
    fun findTopTask(targetPkg: String): Pair<Int?, ComponentName?> {
        // Matches only on the top activity's package, and userId is not used here. When more than
        // one task matches, which task is returned depends on TaskUtil.findTask.
        val task = TaskUtil.findTask {
            it.topActivity?.packageName == targetPkg
        }
        // The taskId and component come from the same task. When nothing matches, both are null.
        return if (task != null) task.taskId to task.topActivity else null to null
    }

    companion object {
        private const val TAG = "NativeNavigator"
    }

}
