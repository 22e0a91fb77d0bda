package app.prisavan.tracking

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.WindowManager
import com.oplus.app.OplusWindowInfo

/**
 * The windows of a split tablet screen: which of them a three-finger swipe touched, and the part of
 * the screen to capture for it.
 */
object TabletSplitUtil {

    /** The window types that hold an app's page. */
    val windowingModes = listOf(
        WindowManager.LayoutParams.TYPE_BASE_APPLICATION,
        WindowManager.LayoutParams.TYPE_APPLICATION,
    )

    /** The hosts of a split screen, which show no page of their own. */
    val canvasActivities = listOf("com.android.systemui/.SplitScreenHost")

    /** Popup windows, which are never the target. */
    val popupWindowPrefixes = listOf("PopupWindow:", "Toast")

    private const val LAUNCHER_PACKAGE = "com.android.launcher"

    /**
     * The bounds of the touch points that [key] holds in [extras] (x and y after each other), as
     * the string PointConverter reads; null when there are none.
     */
    fun getPointsBounds(key: String, extras: Bundle): String? {
        val points = extras.getFloatArray(key) ?: return null
        if (points.size < 2) return null
        val xs = points.filterIndexed { index, _ -> index % 2 == 0 }
        val ys = points.filterIndexed { index, _ -> index % 2 == 1 }
        return PointConverter.toString(
            Rect(xs.min().toInt(), ys.min().toInt(), xs.max().toInt(), ys.max().toInt())
        )
    }

    /**
     * The window that the touched windows (top first) point at, and how it was chosen.
     */
    fun findTargetWindow(windows: List<OplusWindowInfo>): Pair<WindowCheckResult, OplusWindowInfo?> {
        if (windows.isEmpty()) return Pair(WindowCheckResult.UN_CHECK_WINDOW, null)
        val tasks = windows.map { it.taskId }.distinct()
        if (tasks.size > 1) {
            return if (windows.any { it.packageName.startsWith(LAUNCHER_PACKAGE) }) {
                Pair(WindowCheckResult.CHECK_WINDOW_MULTIPLE_TASKID_CONTAIN_LAUNCHER, null)
            } else {
                Pair(WindowCheckResult.CHECK_WINDOW_ONE_TASKID_RETURN_FIRST, windows.first())
            }
        }
        val activities = windows.map { it.componentName }.distinct()
        return when {
            windows.size == 1 -> Pair(WindowCheckResult.CHECK_WINDOW_ONE_TASKID_RETURN_FIRST, windows.first())
            activities.size > 1 -> Pair(WindowCheckResult.CHECK_WINDOW_IS_ACTIVITY_EMBEDDED, windows.first())
            else -> Pair(
                WindowCheckResult.CHECK_WINDOW_ONE_TASKID_RETURN_RIGHT_LAYOUT_PARAMS,
                windows.maxBy { it.mFrame.left }
            )
        }
    }

    /**
     * A window smaller than a tenth of the screen is not read: the status falls back to no window.
     */
    fun checkIsOneOfTen(
        context: Context,
        status: Pair<WindowCheckResult, OplusWindowInfo?>
    ): Pair<WindowCheckResult, OplusWindowInfo?> {
        val frame = status.second?.mFrame ?: return status
        val screen = WindowMetricsHelper.maximumBounds(context.getSystemService(WindowManager::class.java)!!)
        val screenArea = screen.width().toLong() * screen.height()
        val windowArea = frame.width().toLong() * frame.height()
        return if (screenArea > 0 && windowArea * 10 < screenArea) {
            Pair(WindowCheckResult.UN_CHECK_WINDOW, null)
        } else {
            status
        }
    }

    /** The part of the screen that shows [windowInfo]. */
    fun getCropRect(context: Context, windowInfo: OplusWindowInfo): Rect {
        val screen = WindowMetricsHelper.maximumBounds(context.getSystemService(WindowManager::class.java)!!)
        val crop = Rect(windowInfo.mFrame)
        if (!crop.intersect(screen)) crop.setEmpty()
        return crop
    }
}
