/*
 * Locates tasks through the OplusActivityManager and OplusActivityTaskManager classes and works
 * out window facts from them. The getTaskId lookups and findTask scan getRunningTasks in list
 * order and return the first hit, or -1 or null. getAppBounds scans visible tasks instead, then
 * turns the chosen taskId into bounds through allTopAppInfos in getAppBoundsByTaskId. When a
 * userId is given, it is compared with getUserId, which parses the task's string form. The
 * foreground checks pass bounds to isBoundInScreen, which tests overlap with the full display.
 */
package app.launch

import android.app.ActivityManager
import android.app.OplusActivityManager
import android.app.OplusActivityTaskManager
import android.app.TaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import app.zentelio.ZenteLioWindowWrapper

object TaskUtil {
    private const val TAG = "TaskUtil"

    /**
     * Returns the first task, in getRunningTasks order, for which onTask yields true, or null when
     * none does; a TopPackageFilter instance fits as onTask.
     */
    fun findTask(onTask: (ActivityManager.RunningTaskInfo)-> Boolean): ActivityManager.RunningTaskInfo? {
        for (task in getRunningTasks()){
            if (onTask(task))
                return task
        }
        return null
    }

    /**
     * Get the application window display area.
     */
    fun getAppBounds(packageName: String, userId: Int?): Rect? {
        ObserveLog.debug(TAG, "getAppBounds packageName:  $packageName")
        try {
            var res: Rect? = null
            val taskList = OplusActivityTaskManager.getInstance().getVisibleTasks(0)
            if (taskList.isNullOrEmpty()) {
                ObserveLog.info(TAG, "getAppBounds taskList isNullOrEmpty")
                return res
            }
            for (task in taskList) {
                val label = task.taskDescription?.label
                val topPackage = task.topActivity?.packageName
                val basePackage = task.baseActivity?.packageName
                ObserveLog.debug(TAG, "Checking task - topPackage: $topPackage, basePackage: $basePackage, label: $label")

                // Only tasks with a null or empty label are considered, so any labelled task is
                // skipped before package matching.
                if (!label.isNullOrEmpty()) {
                    continue
                }

                val isTopMatch = topPackage == packageName
                val isBaseMatch = basePackage == packageName

                // Case 1: No userId specified, match by package name only
                if (userId == null && (isTopMatch || isBaseMatch)) {
                    res = getAppBoundsByTaskId(task.taskId)
                    break
                }

                // Case 2: UserId specified, match by package name and userId
                if (isTopMatch || isBaseMatch) {
                    // A task whose package matches but whose parsed user differs is passed over,
                    // and the scan continues.
                    val u = getUserId(task)
                    if (userId != null && userId == u) {
                        res = getAppBoundsByTaskId(task.taskId)
                        break
                    }
                }
            }
            return res
        } catch (th: Throwable) {
            ObserveLog.error(TAG, "getAppBounds error: ${th.message}")
            return null
        }
    }

    /**
     * Get the top activity component of the given package from the current task stack.
     *
     */
    fun getTopActivityByPackage(packageName: String): ComponentName? {
        return findTask { it.topActivity?.packageName == packageName }?.topActivity
    }

    /**
     * Get the display label of the task
     *
     */
    fun getTaskLabel(component: ComponentName, userId: Int?): String? {
        ObserveLog.debug(TAG, "getLabel component: $component")
        for (task in getRunningTasks()) {
            val baseActivity = task.baseActivity
            val topActivity = task.topActivity
            ObserveLog.debug(TAG, "getLabel task info baseActivity:$baseActivity,topActivity: $topActivity")
            // Compares the whole ComponentName of the top activity, so package and class must both
            // equal component; the base activity is only logged.
            if (task.topActivity != component) {
                continue
            }
            if (userId == null) {
                return task.taskDescription?.label
            }
            if (getUserId(task) == userId) {
                return task.taskDescription?.label
            }
        }
        return null
    }

    /**
     * Gets the display bounds of the application window
     *
     */
    fun getAppBoundsByTaskId(taskId: Int?): Rect? {
        // A null taskId returns null without querying the manager; otherwise the first
        // allTopAppInfos entry with that taskId supplies the bounds.
        if (taskId == null) {
            return null
        }
        val rawTasks = OplusActivityManager().allTopAppInfos
        for (appInfo in rawTasks) {
            if (appInfo.taskId == taskId) {
                return appInfo.appBounds
            }
        }
        return null
    }

    /**
     * Get the taskId of the task with the given label.
     *
     */
    fun getTaskIdByLabel(label: String, userId: Int?): Int {
        // Label comparison is exact, so a task with no description or label never matches; -1
        // means no task qualified.
        val res = getRunningTasks().find {
            if (userId == null) {
                it.taskDescription?.label == label
            } else {
                it.taskDescription?.label == label && getUserId(it) == userId
            }
        }
        return res?.taskId ?: -1
    }

    /**
     * Match the package name in `baseActivity` for tasks without a label.
     */
    fun getTaskIdByBasePackage(pkg: String, userId: Int?): Int {
        val res = getRunningTasks().find {
            // Here the label must be null, so an empty label does not qualify, unlike in
            // getAppBounds, which accepts both.
            if (it.baseActivity?.packageName != pkg) {
                false
            } else
                if (userId == null) {
                    it.taskDescription?.label == null
                } else {
                    it.taskDescription?.label == null && getUserId(it) == userId
                }
        }
        return res?.taskId ?: -1
    }

    fun getTaskIdByPackage(pkg: String): Int {
        // Matches on the base activity's package only, ignoring label and user.
        val res = getRunningTasks().find {
            it.baseActivity?.packageName == pkg
        }
        return res?.taskId ?: -1
    }

    fun getRunningTasks(): List<ActivityManager.RunningTaskInfo> {
        // Passing Int.MAX_VALUE as the count requests every running task rather than a capped
        // number.
        return OplusActivityManager().getRunningTasks(Int.MAX_VALUE)
    }

    /**
     * Obtain TaskInfo's UserId
     *
     */
    fun getUserId(task: TaskInfo): Int {
        try {
            // Reads the user id from the task's string form: for text such as TaskInfo{userId=10
            // taskId=5 ..., the prefix is removed, the part before " taskId" is kept and 10 is
            // parsed.
            val replaced = task.toString().replace("TaskInfo{userId=", "")
            return replaced
                .substring(0, replaced.indexOf(" taskId"))
                .toInt()
        } catch (th: Throwable) {
            // If " taskId" is absent (indexOf gives -1, so substring throws) or the part is not
            // numeric, 0 is returned, which callers cannot tell apart from user 0.
            ObserveLog.error(TAG, "getUserId error: ${th.message}")
            return 0
        }
    }

    /**
     * Determine whether the application is in the foreground of the screen.
     *
     */
    fun isAppForegroundInScreen(
        packageName: String,
        userId: Int?
    ): Boolean {
        // Foreground here means getAppBounds found a matching unlabelled task with bounds, and
        // those bounds overlap the display.
        val appBounds = getAppBounds(packageName, userId)
        if (appBounds == null) {
            ObserveLog.info(TAG, "isAppForegroundInScreen appBounds is null")
            return false
        }
        return isBoundInScreen(appBounds)
    }

    /**
     * Check if the specified applet is in the foreground of the screen.
     *
     */
    fun isAppletFrontInScreen(taskId: Int?): Boolean {
        ObserveLog.debug(TAG, "isAppletFrontInScreen taskId: $taskId")
        val rawTasks = OplusActivityManager().allTopAppInfos
        for (appInfo in rawTasks) {
            if (appInfo.taskId == taskId) {
                val bounds = appInfo.appBounds
                return isBoundInScreen(bounds)
            }
        }
        return false
    }

    fun isBoundInScreen(bound: Rect): Boolean {
        // The screen rect is built from the system display metrics at origin 0,0. Rect.intersects
        // needs strict overlap: on a 1080x2400 display, bounds (0,0,100,100) give true, while
        // bounds starting at left 1080 only touch the edge and give false.
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val rect = Rect(0, 0, screenWidth, screenHeight)
        val res = Rect.intersects(bound, rect)
        ObserveLog.info(TAG, "isBoundInScreen screenBounds: $res")
        return res
    }

    fun startZenteLioWindowIfProgramInBack(context: Context, taskId: Int, isProgramInFront: Boolean): Int {
        // Returns -1 without starting anything when the program is already in front; otherwise it
        // passes through the wrapper's return value.
        if (isProgramInFront) {
            ObserveLog.info(TAG, "startZenteLioWindowIfProgramInBack: program is in front, no need start feel less window")
            return -1
        }
        return ZenteLioWindowWrapper.startZenteLioWindow(context, taskId)
    }
}
