/*
 * Predicate that matches a running task whose top activity belongs to the given package.
 */
package app.launch

import android.app.ActivityManager

class TopPackageFilter (private val packageName: String) : (ActivityManager.RunningTaskInfo) -> Boolean {
    override fun invoke(task: ActivityManager.RunningTaskInfo) = task.topActivity?.packageName == packageName
}
