/*
 * Answers task-state questions about one package for the launch code. findTaskId scans the
 * running-task list for a task whose base activity belongs to the package, and the user too when
 * one is given. isAppRunning is built on findTaskId. The in-screen and out-of-screen checks both
 * compare the app's bounds from TaskUtil with the display rectangle in isBoundInScreen, so they
 * share one idea of "on screen". Nothing is cached: every call queries the system again.
 */
package app.zentelio

import android.app.ActivityManager.RunningTaskInfo
import android.app.OplusActivityManager
import android.content.res.Resources
import android.graphics.Rect
import app.launch.ObserveLog
import app.launch.TaskUtil

/**
 * 类名： TaskUtils
 *
 *     微悬相关的任务工具类
 **/
object TaskUtils {
    private const val TAG = "ZenteLioUtils"
    /**
     * -1 means "no task found"; isAppRunning compares against this same value, so the two must
     * stay in step.
     */
    private const val INVALID_TASK_ID = -1

    /**
     * 按包名（及 userId）从 ActivityManager 获取 taskId，找不到时返回 -1
     */
    @JvmStatic
    fun findTaskId(packageName: String, userId: Int?): Int {
        // Only up to 200 running tasks are asked for, so a matching task past that count is
        // reported as not found.
        val runningTask = OplusActivityManager().getRunningTasks(200)
        var targetTask: RunningTaskInfo? = null
        for (info in runningTask) {
            // With a null userId a task of the package under any user matches; otherwise the user
            // id read through TaskUtil must also equal userId.
            val matchCondition = if (userId == null) {
                info.baseActivity?.packageName == packageName
            } else {
                info.baseActivity?.packageName == packageName && TaskUtil.getUserId(info) == userId
            }
            if (matchCondition) {
                // The first match in list order wins, and later tasks of the same package are
                // ignored.
                targetTask = info
                break
            }
        }
        val taskId = targetTask?.taskId ?: INVALID_TASK_ID
        ObserveLog.info(TAG, "getTaskIdFromActivityManager packageName: $packageName, taskId: $taskId")
        return taskId
    }

    /**
     * 判断应用是否在屏幕内前台
     *
     * @param packageName 应用包名
     * @return true-在屏幕中前台，false-不在屏幕中前台
     */
    @JvmStatic
    fun isAppInScreen(packageName: String, userId: Int?): Boolean {
        val appBounds = TaskUtil.getAppBounds(packageName, userId)
        if (appBounds == null) {
            ObserveLog.info(TAG, "isAppForegroundInScreen appBounds is null for package: $packageName")
            return false
        }
        return isBoundInScreen(appBounds)
    }

    /**
     * 判断应用是否在屏幕外前台
     *
     * @param packageName 应用包名
     * @return true-在屏幕外前台，false-不在屏幕外前台
     */
    @JvmStatic
    fun isAppOutOfScreen(packageName: String, userId: Int?): Boolean {
        val appBounds = TaskUtil.getAppBounds(packageName, userId)
        // A null bounds gives false here as well as in isAppInScreen, so both checks can be false
        // for the same package.
        if (appBounds == null) {
            ObserveLog.info(TAG, "isAppForegroundOutScreen appBounds is null for package: $packageName")
            return false
        }
        return !isBoundInScreen(appBounds)
    }

    @JvmStatic
    fun isAppRunning(pkgName: String, userId: Int?): Boolean {
        val taskId = findTaskId(pkgName, userId)
        ObserveLog.info(TAG, "isAppRunning $pkgName taskId is: $taskId")
        return taskId != INVALID_TASK_ID
    }

    @JvmStatic
    fun isBoundInScreen(bound: Rect): Boolean {
        // The screen is taken as origin-anchored system display metrics, and Rect.intersects is
        // true on any overlap, so a partly visible window counts as in screen. For example, with
        // 1080x2400 metrics the launch rect (-4800, 0, -3720, 2400) from getLaunchRect does not
        // overlap and gives false.
        val metrics = Resources.getSystem().displayMetrics
        val screenBounds = Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        ObserveLog.info(TAG, "isBoundInScreen screenBounds: $screenBounds, bound: $bound")
        return Rect.intersects(bound, screenBounds)
    }
}
