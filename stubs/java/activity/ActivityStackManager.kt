// Stand-in for the vendor library's activity stack (activity.ActivityStackManager; the code also named
// it activity.ActivityCollector): the app's open activities, in the order they were added. Finished and
// collected activities drop out as others are added.
package activity

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityStackManager private constructor() {

    private val activities = mutableListOf<WeakReference<Activity>>()

    @Synchronized
    fun addActivity(activity: Activity) {
        activities.removeAll { it.get().let { open -> open == null || open.isFinishing || open.isDestroyed } }
        activities.add(WeakReference(activity))
    }

    companion object {
        private val instance = ActivityStackManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
