package app.launch

import android.content.pm.LauncherApps
import android.os.Bundle
import android.os.UserHandle

/**
 * Answers the system's question which copy of an app opened twice to show: opens the app in the
 * profile that the task belongs to.
 */
object MatchContent {
    fun handleMultiApp(user: UserHandle, extras: Bundle? = null) {
        val context = ObserveUtils.getAppContext()
        val launcherApps = context.getSystemService(LauncherApps::class.java) ?: return
        val top = TaskUtil.getRunningTasks().firstOrNull()?.baseActivity ?: return
        val activity = launcherApps.getActivityList(top.packageName, user).firstOrNull() ?: return
        ObserveLog.info("MatchContent", "handleMultiApp: ${activity.componentName} in $user")
        runCatching { launcherApps.startMainActivity(activity.componentName, user, null, extras) }
            .onFailure { ObserveLog.error("MatchContent", "handleMultiApp: ${it.message}") }
    }
}
