/*
 * Decides how a note is captured on a large screen and returns a LargeScreenNoteResult holding a
 * ScreenMode, plus the target window in the floating and split cases. Devices that are neither
 * tablets nor unfolded big folds get NO_LARGE_SCREEN. A three-finger trigger with a rect string is
 * first matched against the current zoom window. If that fails and split screen is active, it is
 * matched against visible windows that overlap the rect. Any other trigger gets FULL_SCREEN in
 * split screen and BOTTOM_SCREEN otherwise. Device checks come from FunctionSupportUtils, window
 * data from the platform window and zoom managers, and the choice among candidate windows from
 * TabletSplitUtil.
 */
package app.prisavan.tracking

import android.content.Context
import android.graphics.Rect
import android.view.OplusWindowManager
import collect.CollectStartInfo
import com.coloros.commons.LogUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.TabletSplitWindowSkip
import com.oplus.zoomwindow.OplusZoomWindowInfo
import com.oplus.zoomwindow.OplusZoomWindowManager
import prisavan.config.ConfigInfoManager
import kotlinx.coroutines.runBlocking

/**
 * Holds no state; each call queries the window and zoom managers afresh.
 */
class LargeScreenNoteManager {

    companion object {
        private const val TAG = "LargeScreenNoteManager"
    }

    /**
     * 大屏幕场景统一处理入口
     * 检查设备是否支持平板分屏, 如果不支持, 则按正常流程返回NO_LARGE_SCREEN
     * 如果支持平板分屏, 则检查是否是三指上滑触发:
     * - 是: 按分屏和悬浮窗逻辑处理
     * - 否: 按底部小窗和全屏逻辑处理
     */
    fun resolveLargeScreenMode(context: Context, startInfo: CollectStartInfo): LargeScreenNoteResult {

        // isTabletSplit tests only the device type, not split screen; split screen is tested later
        // through isLargeDevice.
        if (!isTabletSplit(context)) {
            return noLargeScreenResult()
        }

        // Example: THREE_FINGERS_UP with a blank rect string fails this test and takes the bottom
        // or full-screen path.
        if (isThreeFingerTrigger(startInfo)) {
            return resolveSplitOrFloating(context, startInfo)
        }
        return resolveBottomOrFullScreen(context, startInfo)
    }

    /**
     * 三指上滑分屏和悬浮窗逻辑  先判断是否是悬浮窗, 再判断是否处于分屏, 如果处于分屏则返回焦点分屏窗口, 否则返回全屏模式
     */
    private fun resolveSplitOrFloating(
        context: Context,
        collectStartInfo: CollectStartInfo
    ): LargeScreenNoteResult {
        // 1.判断是否是悬浮窗
        // 1.1 判断窗口的rect是否包含threeUpRectString
        val floating = findZoomWindowInfo(context, collectStartInfo)
        // A zoom window that contains the gesture rect wins even when the device is also in split
        // screen.
        if (floating != null) {
            // 1.2. zoom窗口，返回FLOATING_WINDOW
            return floatingWindowResult(floating)
        }
        // 判断是否是分屏
        return if (isLargeDevice(context)) {
            // 1.3. 非zoom窗口，判断是否是分屏
            // 2 处于分屏 调用findFocusedSplitWindow获取分屏窗口
            val splitWindowInfo = findFocusedSplitWindow(context, collectStartInfo)
            // Null covers both no overlapping window and a candidate that TabletSplitUtil does not
            // accept; either way the result is FULL_SCREEN.
            if (splitWindowInfo != null) {
                splitScreenResult(splitWindowInfo) // 分屏
            } else {
                // 3 没有分屏窗口, 说明是全屏, 走原流程
                fullScreenResult()
            }
        } else {
            // Reached on a large device that is not in split screen, since resolveLargeScreenMode
            // has already sent other devices to NO_LARGE_SCREEN.
            bottomScreenResult() // 普通设备, 走原流程
        }
    }

    /**
     * 底部小窗和全屏逻辑  如果是大屏设备, 则返回全屏模式, 否则返回底部小窗
     */
    private fun resolveBottomOrFullScreen(
        context: Context,
        collectStartInfo: CollectStartInfo
    ): LargeScreenNoteResult {
        return if (isLargeDevice(context)) {
            fullScreenResult()
        } else {
            bottomScreenResult()
        }
    }

    /**
     * 是否是平板或大折屏展开设备
     */
    private fun isTabletSplit (
        context: Context,
    ): Boolean {
        return FunctionSupportUtils.isTabletOrBigFold(context)
    }

    /**
     * 是否是处于分屏状态的大屏设备
     */
    private fun isLargeDevice(context: Context): Boolean {
        return FunctionSupportUtils.isLargeDeviceSplitScreen(context)
    }

    /**
     * 是否是Zoom窗口
     */
    private fun findZoomWindowInfo(context: Context, collectStartInfo: CollectStartInfo): OplusWindowInfo? {
        val oplusZoomWindowInfo = OplusZoomWindowManager.getInstance().getCurrentZoomWindowState()
        // The return inside this if exits the whole method, so past this point zoomWindowInfo is
        // always the zoomRect.
        val zoomWindowInfo = if (oplusZoomWindowInfo.windowType == 2) {
            // 迷你zoom窗口的场景,会出现getZoomRect和getZoomPkg没有值的情况,此时直接返回不处理
            LogUtil.logDebug(TAG, "currentZoomWindow windowType:${oplusZoomWindowInfo.windowType} WINDOW_TYPE_MINIZOOM")
            return null
        } else {
            oplusZoomWindowInfo.zoomRect
        }
        val zoomWindowExtension = oplusZoomWindowInfo.extension
        // The ZoomWindows list is read here only for the debug log; matching uses zoomRect and
        // topChildTaskId.
        val zoomWindowInfos: ArrayList<OplusZoomWindowInfo>? =
            zoomWindowExtension.getParcelableArrayList<OplusZoomWindowInfo>("ZoomWindows")
        LogUtil.logDebug(
            TAG,
            "zoomPkg:${oplusZoomWindowInfo.zoomPkg}  zoomRect:$zoomWindowInfo  zoomWindowInfos:$zoomWindowInfos"
        )

        // 判断collectStartInfo.threeUpRectString是否包含在zoomRect内
        if (zoomWindowInfo.contains(PointConverter.toRect(collectStartInfo.threeUpRectString))) {
            // 获取窗口，taskId使用SDK提供的topChildTaskId
            val taskId = zoomWindowExtension.getInt("topChildTaskId")
            // Bundle.getInt returns 0 when topChildTaskId is absent, and the lookup then searches
            // for a window with task id 0.
            val windowInfo = getWindowInfoByTaskId(context, taskId)
            if (windowInfo != null) {
                // The found window's mFrame is replaced by the zoom rect so callers receive the
                // zoom window bounds; this changes the object returned from the visible-window
                // list.
                windowInfo.mFrame = zoomWindowInfo
                return windowInfo
            }
        }
        // Reached when the gesture rect is not fully inside the zoom rect or no visible window has
        // that task id.
        return null
    }

    /**
     * 根据taskId查询OplusWindowInfo
     * 使用OplusWindowManager.getVisibleWindowInfo()查询所有可见窗口
     * 
     * @param context 上下文
     * @param taskId 任务ID
     * @return OplusWindowInfo, 未找到或异常返回null
     */
    private fun getWindowInfoByTaskId(context: Context, taskId: Int): OplusWindowInfo? {
        // The !! turns a null window list into an exception, which the catch maps to null, so any
        // failure here yields null.
        return try {
            val windowInfos = OplusWindowManager().getVisibleWindowInfo(0)!!
            // If several windows share the task id, the first in list order is returned.
            windowInfos.firstOrNull { it.taskId == taskId }
        } catch (throwable: Throwable) {
            LogUtil.logErrorThrowable(TAG, "Failed to get OplusWindowInfo: taskId=$taskId", throwable)
            null
        }
    }

    /**
     * 查找焦点分屏窗口
     */
    private fun findFocusedSplitWindow(
        context: Context,
        collectStartInfo: CollectStartInfo
    ): OplusWindowInfo? {
        val windows = OplusWindowManager().getVisibleWindowInfo(0)!!
        // Only target-type windows whose frame, or matching zoom rect, overlaps the gesture rect
        // go on to TabletSplitUtil.
        val filterWindows = filterIntersectWindowInfo(windows, PointConverter.toRect(collectStartInfo.threeUpRectString))
        var focusedWindowStatus = TabletSplitUtil.findTargetWindow(filterWindows)
        // findTargetWindow returns a result code with an optional window; a result involving the
        // launcher becomes UN_CHECK_WINDOW with no window, which ends in null.
        if (focusedWindowStatus.first == WindowCheckResult.CHECK_WINDOW_MULTIPLE_TASKID_CONTAIN_LAUNCHER) {
            // 当处于桌面的分屏模式下
            LogUtil.logDebug(TAG, "tablet split turn to launcher")
            focusedWindowStatus = Pair(WindowCheckResult.UN_CHECK_WINDOW, null)
            }
        if (focusedWindowStatus.second != null){
            // checkIsOneOfTen runs only when a window was found, and its returned pair replaces
            // both the code and the window.
            focusedWindowStatus = TabletSplitUtil.checkIsOneOfTen(context, focusedWindowStatus)
        }
        LogUtil.logDebug(TAG, "focusedWindowStatus:$focusedWindowStatus")

        // Only these three codes yield the window; every other code, UN_CHECK_WINDOW included,
        // returns null.
        return  if (focusedWindowStatus.first in arrayOf(
            WindowCheckResult.CHECK_WINDOW_ONE_TASKID_RETURN_FIRST,
            WindowCheckResult.CHECK_WINDOW_ONE_TASKID_RETURN_RIGHT_LAYOUT_PARAMS,
            WindowCheckResult.CHECK_WINDOW_IS_ACTIVITY_EMBEDDED)) {
             focusedWindowStatus.second!!
        }else {
            null
        }
    }

    /**
     * A window is kept only if its type is in TabletSplitUtil.windowingModes, its name is not a
     * canvas activity or a popup or skip-list prefix, and its area overlaps threeUpRect. The
     * current zoom state is appended to the bundle's zoom list so that it can also be matched by
     * package.
     */
    private fun filterIntersectWindowInfo(windowsList: List<OplusWindowInfo>, threeUpRect: Rect): List<OplusWindowInfo> {
        val zoomWindowState = OplusZoomWindowManager.getInstance().currentZoomWindowState
        val zoomWindows = zoomWindowState.extension.getParcelableArrayList<OplusZoomWindowInfo>("ZoomWindows") ?: arrayListOf()
        zoomWindows.add(zoomWindowState)

        val resultWindows = mutableListOf<OplusWindowInfo>()
        var tabletSplitWindowSkip: TabletSplitWindowSkip? = null

        for (window in windowsList) {
            var isIntersect = false
            val isTargetWindow = when {
                // 平板分屏只处理指定类型的窗口
                !TabletSplitUtil.windowingModes.contains(window.type) -> false
                // 分屏宿主窗口过滤
                TabletSplitUtil.canvasActivities.contains(window.windowName) -> false
                else -> true
            }

            if (isTargetWindow) {
                // 分屏原生小窗化过滤
                if (window.windowingMode == 100) {
                    // For windowingMode 100, the test uses the zoom rect of the first zoom entry
                    // with the same package instead of the window frame; no entry or a null rect
                    // drops the window.
                    val zoomInfo = zoomWindows.firstOrNull { it.zoomPkg == window.packageName }
                    val zoomRect = zoomInfo?.zoomRect
                    isIntersect = zoomRect?.let { Rect.intersects(threeUpRect, it) } ?: false
                } else {
                    // 平板小窗过滤
                    val isPopupWindow = TabletSplitUtil.popupWindowPrefixes
                        .any { window.windowName.startsWith(it) }

                    isIntersect = if (isPopupWindow) {
                        false
                    } else {
                        // 动态名单过滤（按需加载）
                        val isSkipWindow = if (tabletSplitWindowSkip == null) {
                            // The skip list is loaded on the first window that reaches this
                            // branch, and runBlocking holds the calling thread until it returns. A
                            // null result leaves the variable null, so the next such window loads
                            // it again; a null name list skips nothing.
                            tabletSplitWindowSkip = runBlocking {
                                ConfigInfoManager.getTabletSplitSkipWindow()
                            }
                            // 计算加载后的特殊过滤结果
                            tabletSplitWindowSkip?.windowNameList
                                ?.any { window.windowName.startsWith(it) } == true
                        } else {
                            // 计算已加载对象的特殊过滤结果
                            tabletSplitWindowSkip.windowNameList
                                ?.any { window.windowName.startsWith(it) } == true
                        }

                        // 仅当所有过滤条件未触发时执行最终矩形检测
                        if (!isSkipWindow) Rect.intersects(threeUpRect, window.mFrame)
                        else false
                    }
                }
            }

            // Rect.intersects needs positive overlap. Example: gesture rect (0,0,100,100) and
            // frame (100,0,200,100) only share an edge; 0 < 200 holds but 100 < 100 fails, so the
            // window is left out.
            if (isIntersect) resultWindows.add(window)
        }

        return resultWindows
    }

    /**
     * Each result helper builds the LargeScreenNoteResult and logs the mode; only the floating and
     * split results carry a window.
     */
    private fun bottomScreenResult()
    = LargeScreenNoteResult(ScreenMode.BOTTOM_SCREEN).apply {
        LogUtil.logDebug(TAG, "is BottomScreen")
    }

    private fun floatingWindowResult(windowInfo: OplusWindowInfo)
    = LargeScreenNoteResult(ScreenMode.FLOATING_WINDOW, windowInfo).apply {
        LogUtil.logDebug(TAG, "is FloatingWindow: $windowInfo")
    }

    private fun fullScreenResult()
    = LargeScreenNoteResult(ScreenMode.FULL_SCREEN).apply {
        LogUtil.logDebug(TAG, "is FullScreen")
    }

    private fun noLargeScreenResult()
    = LargeScreenNoteResult(ScreenMode.NO_LARGE_SCREEN).apply {
        LogUtil.logDebug(TAG, "is NoLargeScreen")
    }

    private fun splitScreenResult(windowInfo: OplusWindowInfo)
    = LargeScreenNoteResult(ScreenMode.SPLIT_SCREEN, windowInfo).apply {
        LogUtil.logDebug(TAG, "is SplitScreen: $windowInfo")
    }

    private fun isThreeFingerTrigger(
        collectStartInfo: CollectStartInfo
    ): Boolean {
        // Both conditions are required, so PointConverter.toRect is only reached with a non-empty
        // rect string.
        return collectStartInfo.triggerType == TriggerType.THREE_FINGERS_UP &&
            collectStartInfo.threeUpRectString.isNotEmpty()
    }
}
