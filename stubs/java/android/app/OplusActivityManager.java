// Stand-in for the device's activity service client (android.app.OplusActivityManager): the running
// tasks and apps in front, as android.app.OplusActivityTaskManager reports them.
package android.app;

import com.oplus.app.OplusAppInfo;
import java.util.List;

public class OplusActivityManager {
    public OplusActivityManager() {
    }

    /** The running tasks, top first, at most maxNum of them. */
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        return OplusActivityTaskManager.getInstance().runningTasks(maxNum);
    }

    public List<OplusAppInfo> getAllTopAppInfos() {
        return OplusActivityTaskManager.getInstance().getAllTopAppInfos();
    }
}
