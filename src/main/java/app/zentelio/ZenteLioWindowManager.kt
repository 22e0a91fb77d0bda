/*
 * Starts an app in a window marked "LaunchInsensible" whose bounds lie off the display, and
 * returns an int status: 0 on success, or a negative code that depends on the path taken.
 * startZenteLioWindow builds the option Bundle once and then takes one of three paths. It resumes
 * a recents task by id, fires a view Intent for a uri directly, or starts a supplied or package
 * launch intent through startActivityForNew. TaskUtils supplies the running and in-screen checks
 * that decide a second start. clearZenteLioParams and moveTaskToBack are separate calls for
 * undoing the window params and sending a task to the back.
 */
package app.zentelio

import android.app.OplusActivityTaskManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import app.launch.ObserveLog
import com.oplus.flexiblewindow.FlexibleWindowManager
import kotlin.math.max
import kotlin.math.min

/**
 * 类名： ZenteLioWindowManager
 *
 *     微悬启动管理类
 **/
object ZenteLioWindowManager {
    private const val TAG = "ZenteLioWindowManager"

    /**
     * Matching is exact string equality; a listed package gets a second start in
     * startActivityForNew when it is already running but off screen.
     */
    val SPECIAL_PACKAGES =
        listOf(
            "com.sankuai.meituan.takeoutnew",
            "com.tencent.wework"
        )

    /**
     * 移除窗口微悬浮标志
     */
    fun clearZenteLioParams(taskId: Int) {
        try {
            // Any exception is logged and swallowed, so callers get no signal that clearing
            // failed.
            FlexibleWindowManager.getInstance().setTaskInsensibleParams(
                null,
                taskId,
                0,
                null
            )
        } catch (e: Exception) {
            ObserveLog.error(TAG, "clearZenteLioParams error ${e.message}")
        }
    }

    /**
     * 创建应用启动Intent
     */
    fun createLaunchIntent(
        context: Context,
        packageName: String? = null,
        uri: Uri? = null
    ): Intent? {
        // A uri wins over packageName: with both given, the package is ignored and an ACTION_VIEW
        // intent is built.
        val launchIntent: Intent? =
            when {
                uri != null -> Intent(Intent.ACTION_VIEW, uri)
                packageName != null -> {
                    val intent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
                    when {
                        intent != null -> intent
                        else -> {
                            ObserveLog.warn(TAG, "No launch intent found for package: $packageName")
                            null
                        }
                    }
                }
                else -> {
                    ObserveLog.warn(TAG, "Both packageName and uri are null")
                    null
                }
            }
        // setFlags replaces any flags already on the intent with exactly NEW_TASK and CLEAR_TASK.
        return launchIntent?.addNewTaskFlags()
    }

    /**
     * 构建启动选项
     */
    fun buildOptions(
        context: Context,
        bundle: Bundle?,
        needResetFloatWindowParam: Boolean = false
    ): Bundle {
        val options =
            Bundle().apply {
                // Every launch gets the insensible marker, windowingMode 1 and the off-screen
                // bounds from getLaunchRect, whatever the input bundle holds.
                putInt("androidx.activity.LaunchInsensible", 1)
                putInt("android.activity.windowingMode", 1)
                putParcelable(
                    "android:activity.launchBounds",
                    getLaunchRect(context)
                )
                bundle?.getString("scene")?.let {
                    ObserveLog.debug(TAG, "getOptions: scene: $it")
                    putString("scene", it)
                }
                bundle?.let {
                    // getInt returns 0 for an absent key, so any non-null bundle writes
                    // limitFrameRate, as 0 when the caller never set it.
                    val frameRate = it.getInt("limitFrameRate")
                    ObserveLog.debug(TAG, "getOptions: frameRate: $frameRate")
                    putInt("limitFrameRate", frameRate)
                }
                if (needResetFloatWindowParam) {
                    ObserveLog.debug(TAG, "getOptions: reset floating window param")
                    putBoolean("androidx.activity.AdjustInputMethod", false)
                    putBoolean("androidx.activity.HasCaption", false)
                }
            }
        ObserveLog.dumpBundle(options)
        return options
    }

    /**
     * 获取启动区域
     */
    fun getLaunchRect(context: Context): Rect {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowMetrics = windowManager.getCurrentWindowMetrics()
        val bounds = windowMetrics.bounds
        // Width is always the shorter side and height the longer one, whatever the orientation.
        // For example, bounds of 2400x1080 give width 1080 and height 2400, and offsetRect then
        // moves the rect to (-4800, 0, -3720, 2400), wholly left of the display.
        val (width, height) =
            min(bounds.width(), bounds.height()) to max(bounds.width(), bounds.height())
        val rect = Rect(0, 0, width, height).offsetRect(height)
        ObserveLog.verbose(TAG, "getRect: $rect")
        return rect
    }

    fun isSpecialPackage(packageName: String?): Boolean = SPECIAL_PACKAGES.any { it == packageName }

    /**
     * 显式转后台
     */
    fun moveTaskToBack(
        packageName: String? = null,
        taskId: Int? = null,
        userId: Int? = null
    ) {
        // A non-positive taskId is ignored and the task is looked up by package instead. A lookup
        // result of -1 is dropped, so nothing is moved when neither source yields a task.
        var moveTaskId = taskId?.takeIf { it > 0 }
        if (moveTaskId == null && packageName != null) {
            moveTaskId = TaskUtils.findTaskId(packageName, userId).takeIf { it >= 0 }
        }
        moveTaskId?.let {
            OplusActivityTaskManager
                .getInstance()
                .moveTaskToBack(it, false)
        }
    }

    /**
     * 将区域向左偏移两倍高度，移出屏幕可见范围
     */
    fun Rect.offsetRect(height: Int): Rect {
        // Mutates the receiver in place and returns it, so the caller's rect is changed too.
        offset(-2 * height, 0)
        return this
    }

    /**
     * 启动新的窗口
     */
    fun startActivityForNew(
        context: Context,
        intent: Intent,
        options: Bundle,
        packageName: String,
        userId: Int? = null
    ): Int {
        try {
            // Both checks run before the first start, so they describe the app's state before this
            // launch.
            val isAppInScreen: Boolean = TaskUtils.isAppInScreen(packageName, userId)
            val isAppRunning: Boolean = TaskUtils.isAppRunning(packageName, userId)
            val isSpecialPackage = isSpecialPackage(packageName)

            ObserveLog.info(
                TAG,
                "startActivityForNew package:" + packageName + ", isAppInScreen: " + isAppInScreen + ", isAppRunning: " + isAppRunning
            )
            context.startActivity(intent, options)
            // 特定应用已在运行且不在屏幕内时，需再启动一次
            if (isSpecialPackage && !isAppInScreen && isAppRunning) {
                // These sleeps block the calling thread: 300 ms on every successful call, and 320
                // ms when the second start happens.
                Thread.sleep(20)
                context.startActivity(intent, options)
                ObserveLog.info(TAG, "startActivityForNew twice")
            }
            // 启动后固定等待 300ms
            Thread.sleep(300)
            return 0
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "Exception when starting, packageName: $packageName", e)
            // Any exception in the block maps to -3, including one thrown by the TaskUtils queries
            // before the start.
            return -3
        }
    }

    /**
     * 从recents列表启动
     */
    fun startFromRecents(
        taskId: Int,
        options: Bundle?
    ): Int {
        try {
            OplusActivityTaskManager
                .getInstance()
                .startActivityFromRecentsForFlexible(taskId, options)
            // 0 only means the call returned without throwing; an exception maps to -2.
            return 0
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "Exception when starting from recent, taskId: $taskId", e)
            return -2
        }
    }

    /**
     * 直接启动
     */
    fun startActivityDirectly(
        context: Context,
        intent: Intent,
        options: Bundle?
    ): Int {
        try {
            context.startActivity(intent, options)
            return 0
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "Exception when starting dp", e)
            return -4
        }
    }

    /**
     * 启动微悬窗
     *
     * @param context 上下文
     * @param bundle 启动参数
     */
    fun startZenteLioWindow(
        context: Context,
        bundle: Bundle
    ): Int {
        ObserveLog.dumpBundle(bundle)
        val options: Bundle = buildOptions(context, bundle)

        // 检查是否直接从recents列表启动
        val targetTaskId = bundle.getInt("targetTaskId")
        // getInt yields 0 when targetTaskId is absent, so a missing, zero or negative id skips the
        // recents path.
        if (targetTaskId > 0) {
            return startFromRecents(targetTaskId, options)
        }

        // 准备新窗口启动所需的intent
        val packageName = bundle.getString("packageName")
        val uri = bundle.getString("uri")?.let { Uri.parse(it) }

        val intent =
            when {
                uri != null -> {
                    // The uri branch returns from the method here, so packageName,
                    // ixviTorStartIntent and the user id play no part in uri launches.
                    return createLaunchIntent(context, uri = uri)?.let { intent ->
                        startActivityDirectly(context, intent, options)
                    } ?: -1
                }
                // Checked only after uri, so a missing or empty package fails with -1 only when no
                // uri was given.
                packageName.isNullOrEmpty() -> return -1
                else -> {
                    val ixviTorStartIntent = bundle.getParcelable("ixviTorStartIntent", Intent::class.java)
                    ObserveLog.debug(
                        TAG,
                        "intent component Name: ${ixviTorStartIntent?.component}"
                    )
                    // A supplied ixviTorStartIntent is used as it is, without addNewTaskFlags, and
                    // takes precedence over the package's launch intent. The method returns -1
                    // when neither intent is available.
                    ixviTorStartIntent
                        ?: createLaunchIntent(context, packageName)
                        ?: return -1
                }
            }

        // A missing user id is passed as null, not 0.
        return startActivityForNew(
            context,
            intent,
            options,
            packageName,
            userId = if (bundle.containsKey("ixviTorUserId")) bundle.getInt("ixviTorUserId") else null
        )
    }

    /**
     * 扩展函数：设置新任务并清空任务栈标志
     */
    fun Intent.addNewTaskFlags(): Intent =
        apply {
            setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
}
