package app.launch

import android.content.Context
import android.content.pm.LauncherApps
import android.os.UserHandle
import android.os.UserManager

/**
 * Apps opened twice: installed both in the user and in its clone profile.
 */
object MultiAppUtils {
    private const val TAG = "MultiAppUtils"

    /** Whether [packageName] can be launched in more than one of the user's profiles. */
    fun isMultiOpen(packageName: String): Boolean = runCatching {
        profilesOf(ObserveUtils.getAppContext(), packageName).size > 1
    }.onFailure {
        ObserveLog.error(TAG, "isMultiOpen: ${it.message}")
    }.getOrDefault(false)

    /**
     * The profile of [userId] to open [packageName] in, when the app is opened twice (the system
     * then asks which one); null when it is not.
     */
    fun checkAppMultiStatus(context: Context, packageName: String, userId: Int): UserHandle? {
        val profiles = runCatching { profilesOf(context, packageName) }.getOrDefault(emptyList())
        if (profiles.size < 2) return null
        return profiles.firstOrNull { it.identifier == userId }.also {
            ObserveLog.info(TAG, "checkAppMultiStatus: $packageName in user $userId: $it")
        }
    }

    private fun profilesOf(context: Context, packageName: String): List<UserHandle> {
        val launcherApps = context.getSystemService(LauncherApps::class.java) ?: return emptyList()
        return context.getSystemService(UserManager::class.java)?.userProfiles.orEmpty().filter {
            launcherApps.getActivityList(packageName, it).isNotEmpty()
        }
    }
}
