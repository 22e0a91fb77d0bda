package app.launch

import android.app.KeyguardManager
import android.app.OplusActivityManager
import android.content.Context
import com.coloros.commons.SettingsUtils

/**
 * The device states in which an observe task does not look at its app this time (each gives its
 * own stop reason): the setting keys are those the voice note checks.
 */
object StatusUtils {
    private const val TAG = "StatusUtils"

    fun isGameModeOn(context: Context): Boolean =
        SettingsUtils.getGlobalInt(context.contentResolver, "debug_gamemode_value", 0) == 1

    fun isScreenLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    fun isSuperPowerSaveOn(context: Context): Boolean =
        SettingsUtils.getSystemInt(context.contentResolver, "super_powersave_mode_state", 0) == 1

    fun isChildrenModeOn(context: Context): Boolean =
        SettingsUtils.getGlobalInt(context.contentResolver, "children_mode_on", 0) == 1

    /**
     * Whether the app is hidden from the user: disabled or suspended. An app that is not
     * installed counts as not hidden.
     */
    fun isAppEncrypted(packageName: String): Boolean = runCatching {
        val packageManager = ObserveUtils.getAppContext().packageManager
        !packageManager.getApplicationInfo(packageName, 0).enabled || packageManager.isPackageSuspended(packageName)
    }.getOrDefault(false)

    /** Whether the activity in front is one of [excludeActivity]. */
    fun isInExcludeList(excludeActivity: List<String>): Boolean {
        if (excludeActivity.isEmpty()) return false
        val top = OplusActivityManager().getRunningTasks(1).firstOrNull()?.topActivity
        val excluded = top != null && excludeActivity.contains(top.className)
        ObserveLog.debug(TAG, "isInExcludeList: top = $top, excluded = $excluded")
        return excluded
    }
}
