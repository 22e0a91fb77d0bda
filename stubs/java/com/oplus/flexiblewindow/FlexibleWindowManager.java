// Stand-in for the device's flexible (free-size) window service client
// (com.oplus.flexiblewindow.FlexibleWindowManager). It keeps what the app sets: a task's insensible
// (off-screen) state, which getFlexibleWindowState reports and android.app.OplusActivityTaskManager
// shows as "isInsensibleTask", and the extra launch Bundle for an activity's next start. An activity
// is flexible when its configuration's windowing mode is the flexible mode, 120.
package com.oplus.flexiblewindow;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlexibleWindowManager {
    public static final int WINDOWING_MODE_FLEXIBLE = 120;

    private static final FlexibleWindowManager INSTANCE = new FlexibleWindowManager();

    private final Map<Integer, Integer> taskStates = new ConcurrentHashMap<>();
    private final Map<String, Bundle> nextStarts = new ConcurrentHashMap<>();

    private FlexibleWindowManager() {
    }

    public static FlexibleWindowManager getInstance() {
        return INSTANCE;
    }

    /** Sets the task's insensible state; 0 clears it. */
    public void setTaskInsensibleParams(String packageName, int taskId, int state, Bundle params) {
        if (state == 0) {
            taskStates.remove(taskId);
        } else {
            taskStates.put(taskId, state);
        }
    }

    /** The state set for the task, 0 when none. */
    public int getFlexibleWindowState(ActivityManager.RunningTaskInfo task) {
        Integer state = taskStates.get(task.taskId);
        return state != null ? state : 0;
    }

    /** Keeps the extra Bundle for the next start of activityName (no other app starts under Robolectric). */
    public boolean registerExtraBundleForNextActivityStart(
            String callingPackage, String activityName, Bundle extra, long timeoutMillis) {
        if (activityName == null || extra == null || timeoutMillis <= 0) {
            return false;
        }
        nextStarts.put(activityName, new Bundle(extra));
        return true;
    }

    public static boolean isFlexibleActivity(Configuration configuration) {
        return configuration.windowConfiguration.getWindowingMode() == WINDOWING_MODE_FLEXIBLE;
    }

    /** A flexible activity whose window is smaller than the display. */
    public static boolean isFlexibleActivitySuitable(Configuration configuration) {
        Rect bounds = configuration.windowConfiguration.getBounds();
        Rect max = configuration.windowConfiguration.getMaxBounds();
        return isFlexibleActivity(configuration) && !bounds.isEmpty()
                && (bounds.width() < max.width() || bounds.height() < max.height());
    }
}
