/*
 * Works out which app component is on screen by combining visible-window queries from
 * OplusWindowManager with the top-task lists from OplusActivityTaskManager and
 * OplusActivityManager. getForegroundComponent is the main entry: it picks a path by keyguard
 * state and window zoom mode, then delegates to getTopComponentWithoutAnim,
 * getTopActivityComponentName or getTargetComponent. Several lookups fall back to a second source
 * when the first yields nothing. The lookups wrapped in runCatching log failures and return null
 * or an empty list instead of throwing. The shared window manager is created lazily, while
 * findVisibleComponent and getAllVisibleComponents build their own instance on each call.
 */
package com.coloros.commons.utils

import android.app.KeyguardManager
import android.app.OplusActivityTaskManager
import android.content.ComponentName
import android.content.Context
import android.view.OplusWindowManager
import android.view.WindowManager
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.heytap.addon.app.OplusActivityManager
import com.oplus.app.OplusWindowInfo
import windowing.WindowingModes

object OplusActivityManagerUtils {

    /**
     * Created on the first read of oplusWindowManager and reused afterwards; Kotlin's default lazy
     * is synchronized, so concurrent first reads share one instance.
     */
    private val oplusWindowManagerLazy = lazy { OplusWindowManager() }

    @JvmStatic
    val oplusWindowManager: OplusWindowManager get() = oplusWindowManagerLazy.value

    @JvmStatic
    fun findVisibleComponent(component: ComponentName?): ComponentName? {
        if (component == null) {
            return null
        }
        val componentName = component.className
        val visibleWindowInfos: List<OplusWindowInfo> = OplusWindowManager().getVisibleWindowInfo(0)
        // An empty class name returns null, but the visible-window list has already been fetched
        // by this point.
        if (componentName.isEmpty()) {
            return null
        } else {
            // Matching is by substring: class "Main" with package "com.x" matches a window for
            // com.x.MainActivity in com.x.app. The input component itself is returned, not the
            // window's.
            for (info in visibleWindowInfos) {
                if (info.componentName?.className?.contains(componentName) == true && info.packageName.contains(
                        component.packageName
                    )
                ) {
                    return component
                }
            }
        }
        return null
    }

    @JvmStatic
    fun getAllVisibleComponents(): List<ComponentName> {
        // Windows without a component are dropped. Any failure is logged and turned into an empty
        // list, so the getOrThrow below only runs on success.
        val result = runCatching {
            OplusWindowManager()
                .getVisibleWindowInfo(0)
                .mapNotNull { it.componentName }
        }

        result.exceptionOrNull()?.let {
            LogUtil.logErrorThrowable(
                "OplusActivityManagerUtils",
                "getAllTopAppInfos, error",
                it
            )
            return emptyList()
        }

        return result.getOrThrow()
    }

    @JvmStatic
    fun getTargetComponent(): ComponentName? {
        val windows = getVisibleWindowInfos()
        LogUtil.logDebug("OplusActivityManagerUtils", "getTargetComponent, window count: ${windows.size}")

        // Drops zoom-mode windows, toasts, windows with taskId -1 and several named windows or
        // packages; the rest keep the order the window manager returned.
        val targetWindows = windows.filterNot {
            it.windowingMode == WindowingModes.ZOOM
                    || it.windowName == "com.heytap.speechassist"
                    || it.type == WindowManager.LayoutParams.TYPE_TOAST
                    || it.windowName == "LocalToast"
                    || it.windowName == "OplusThreeFingerShotWindow"
                    || it.packageName == "com.android.wallpaper.livepicker"
                    || it.taskId == -1
                    || it.packageName == "com.oplus.pscanvas"
        }
        LogUtil.logDebug("OplusActivityManagerUtils", "getTargetComponent,targetWindows count: ${targetWindows.size}")
        targetWindows.forEachIndexed { index, window ->
            LogUtil.logDebug("OplusActivityManagerUtils", "Window $index: ${window.packageName}, ${window.componentName}")
            LogUtil.logDebug("OplusActivityManagerUtils", "Window $index: $window")
        }

        // The first remaining window wins; if every window was filtered out, the result is null.
        val componentName = targetWindows.firstOrNull()?.componentName

        LogUtil.logDebug("OplusActivityManagerUtils", "getTargetComponent, componentName: $componentName")

        return componentName
    }

    @JvmStatic
    fun getTopActivityComponentName(): ComponentName? {

        // If the list is null, nothing qualifies, or the chosen entry has no topActivity, the
        // elvis falls back to OplusActivityManager's top activity. An exception from either source
        // is logged and yields null.
        val result = runCatching {
            // Skip tasks without an extension bundle and insensible tasks
            OplusActivityTaskManager.getInstance().allTopAppInfos?.let { appInfos ->
                appInfos.firstOrNull { appInfo ->
                    appInfo.extension?.getBoolean("isInsensibleTask", false) == false
                }?.topActivity
            } ?: OplusActivityManager().topActivityComponentName
        }

        result.exceptionOrNull()?.let {
            LogUtil.logErrorThrowable(
                "OplusActivityManagerUtils",
                "getTopActivityComponentName, error",
                it
            )
            return null
        }

        return result.getOrNull()
    }

    @JvmStatic
    fun getTopActivityClassName(): String? {
        return getTopActivityComponentName()?.className
    }

    @JvmStatic
    fun getForegroundComponent(context: Context): ComponentName? {
        // When locked, visible components are used with the named animation activity excluded.
        // Otherwise the top activity is used, unless its package owns a zoom-mode window; then
        // getTargetComponent picks the first non-zoom window instead.
        val keyguardLocked: Boolean = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked()
        return if (keyguardLocked) {
            getTopComponentWithoutAnim("com.oplus.directservice.prisavan.framework.ui.animation.CollectAnimationActivity")
        } else {
            val topComponent: ComponentName? = getTopActivityComponentName()
            if (isInWindowZoomMode(topComponent?.packageName)) {
                getTargetComponent()
            } else {
                topComponent
            }
        }
    }

    @JvmStatic
    fun getTopComponentWithoutAnim(animActivity: String): ComponentName? {
        // Only exact class-name matches are removed. An empty list falls back to the top-task
        // lookup, whether filtering emptied it or getAllVisibleComponents failed.
        val componentList = getAllVisibleComponents().filter { it.className != animActivity }

        LogUtil.logDebug("OplusActivityManagerUtils", "getTopComponentWithoutAnim, componentList: $componentList")

        return if (componentList.isEmpty()) {
            getTopActivityComponentName()
        } else {
            componentList.firstOrNull()
        }
    }

    @JvmStatic
    fun getVisibleWindowInfos(): List<OplusWindowInfo> {
        // Unlike the runCatching helpers, this lets any exception from the window manager reach
        // the caller, including getTargetComponent and both zoom checks.
        return oplusWindowManager.getVisibleWindowInfo(0)
    }

    @JvmStatic
    fun isInWindowZoomMode(packageName: String?): Boolean {
        getVisibleWindowInfos().forEach {
            // A null packageName also matches a zoom window whose componentName is null, since
            // both sides of the comparison are then null.
            if (it.componentName?.packageName == packageName && it.windowingMode == WindowingModes.ZOOM) {
                LogUtil.logDebug("OplusActivityManagerUtils", "is in window zoom mode")
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun isPackageInWindowZoomMode(context: Context, packageName: String?): Boolean {
        // On an unfolded fold device that also passes the unfold-screen check, this returns false
        // without looking at any windows; otherwise it runs the same scan as isInWindowZoomMode.
        if (ScreenUtil.isFoldDeviceUnfolded(context)) {
            if (ScreenUtil.isUnfoldScreen(context, false)) {
                LogUtil.logDebug("OplusActivityManagerUtils", "is in BigFoldOpenMode")
                return false
            }
        }

        getVisibleWindowInfos().forEach {
            if (it.componentName?.packageName == packageName && it.windowingMode == WindowingModes.ZOOM) {
                LogUtil.logDebug("OplusActivityManagerUtils", "is in window zoom mode")
                return true
            }
        }
        return false
    }
}
