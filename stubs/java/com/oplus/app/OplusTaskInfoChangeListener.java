// Stand-in for the device's listener of visible task changes (com.oplus.app.OplusTaskInfoChangeListener),
// called by android.app.OplusActivityTaskManager with the visible tasks, top first.
package com.oplus.app;

import android.app.ActivityManager;
import java.util.List;

public interface OplusTaskInfoChangeListener {
    void onVisibleTasksInfoChange(List<ActivityManager.RunningTaskInfo> tasks);
}
