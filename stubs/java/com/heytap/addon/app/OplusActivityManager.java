// Stand-in for the add-on SDK's activity service client (com.heytap.addon.app.OplusActivityManager):
// the component of the activity in front, as android.app.OplusActivityTaskManager reports it.
package com.heytap.addon.app;

import android.app.ActivityManager;
import android.app.OplusActivityTaskManager;
import android.content.ComponentName;
import java.util.List;

public class OplusActivityManager {
    public OplusActivityManager() {
    }

    /** The top activity of the top visible task, or null when nothing is on screen. */
    public ComponentName getTopActivityComponentName() {
        List<ActivityManager.RunningTaskInfo> tasks =
                OplusActivityTaskManager.getInstance().getVisibleTasks(0);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity;
    }
}
