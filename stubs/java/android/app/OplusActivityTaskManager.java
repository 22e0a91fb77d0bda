// Stand-in for the device's task service client (android.app.OplusActivityTaskManager). Its tasks are
// those of the activities this process has started and not destroyed (under Robolectric: the ones the
// test or ./start.sh started), grouped by Activity.getTaskId(), top first; a task is visible while one
// of its activities' windows is (see android.view.OplusWindowManager). Listeners hear of each change
// of the application's activity lifecycle, on the main thread once the change is done.
package android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.OplusWindowManager;
import android.view.View;
import com.oplus.app.OplusAppInfo;
import com.oplus.app.OplusTaskInfoChangeListener;
import com.oplus.flexiblewindow.FlexibleWindowManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OplusActivityTaskManager {
    private static final OplusActivityTaskManager INSTANCE = new OplusActivityTaskManager();

    private final List<OplusTaskInfoChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Application.ActivityLifecycleCallbacks lifecycle = new LifecycleWatcher();
    private Application watched;

    private OplusActivityTaskManager() {
    }

    public static OplusActivityTaskManager getInstance() {
        return INSTANCE;
    }

    /** The tasks with a visible window on this display, top first. */
    public List<ActivityManager.RunningTaskInfo> getVisibleTasks(int displayId) {
        List<ActivityManager.RunningTaskInfo> visible = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : runningTasks(Integer.MAX_VALUE)) {
            if (task.isVisible && task.displayId == displayId) {
                visible.add(task);
            }
        }
        return visible;
    }

    /** The visible tasks, top first, with their top activity's bounds and windowing mode. */
    public List<OplusAppInfo> getAllTopAppInfos() {
        List<OplusAppInfo> infos = new ArrayList<>();
        for (List<Activity> task : tasks().values()) {
            Activity top = task.get(0);
            View window = windowOf(top);
            if (window == null) {
                continue;
            }
            OplusAppInfo info = new OplusAppInfo();
            info.taskId = top.getTaskId();
            info.topActivity = top.getComponentName();
            info.appBounds = OplusWindowManager.frameOf(window);
            info.windowingMode = OplusWindowManager.windowingModeOf(top.getResources().getConfiguration());
            info.extension.putBoolean("isInsensibleTask",
                    FlexibleWindowManager.getInstance().getFlexibleWindowState(describe(task)) != 0);
            info.extension.putInt("userId", UserHandle.myUserId());
            infos.add(info);
        }
        return infos;
    }

    public boolean registerTaskInfoChangeListener(OplusTaskInfoChangeListener listener, int flags, int displayId) {
        if (listeners.contains(listener)) {
            return false;
        }
        listeners.add(listener);
        synchronized (this) {
            if (watched == null) {
                watched = ActivityThread.currentApplication();
                watched.registerActivityLifecycleCallbacks(lifecycle);
            }
        }
        return true;
    }

    public boolean unregisterTaskInfoChangeListener(OplusTaskInfoChangeListener listener) {
        boolean removed = listeners.remove(listener);
        synchronized (this) {
            if (listeners.isEmpty() && watched != null) {
                watched.unregisterActivityLifecycleCallbacks(lifecycle);
                watched = null;
            }
        }
        return removed;
    }

    /** Moves the task behind the others, as its top activity's moveTaskToBack does. */
    public boolean moveTaskToBack(int taskId, boolean nonRoot) {
        List<Activity> task = tasks().get(taskId);
        return task != null && task.get(0).moveTaskToBack(nonRoot);
    }

    /** Brings the task back to front by starting its base intent again. */
    public void startActivityFromRecentsForFlexible(int taskId, Bundle options) {
        List<Activity> task = tasks().get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("No task " + taskId);
        }
        Intent intent = new Intent(task.get(task.size() - 1).getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ActivityThread.currentApplication().startActivity(intent, options);
    }

    /** The running tasks, top first, at most max of them. */
    List<ActivityManager.RunningTaskInfo> runningTasks(int max) {
        List<ActivityManager.RunningTaskInfo> infos = new ArrayList<>();
        for (List<Activity> task : tasks().values()) {
            if (infos.size() >= max) {
                break;
            }
            infos.add(describe(task));
        }
        return infos;
    }

    /** Started, undestroyed activities by task id, tasks and activities top first. */
    private static Map<Integer, List<Activity>> tasks() {
        Map<Integer, List<Activity>> tasks = new LinkedHashMap<>();
        List<Activity> seen = new ArrayList<>();
        List<Activity> ordered = new ArrayList<>();
        for (View window : OplusWindowManager.windowViews(false)) {
            Activity activity = OplusWindowManager.activityOf(window);
            if (activity != null && !activity.isDestroyed() && !seen.contains(activity)) {
                seen.add(activity);
                ordered.add(activity);
            }
        }
        // resumed activities stand above the others
        ordered.sort((a, b) -> Boolean.compare(b.isResumed(), a.isResumed()));
        for (Activity activity : ordered) {
            tasks.computeIfAbsent(activity.getTaskId(), id -> new ArrayList<>()).add(activity);
        }
        return tasks;
    }

    private static View windowOf(Activity activity) {
        for (View window : OplusWindowManager.windowViews(true)) {
            if (OplusWindowManager.activityOf(window) == activity) {
                return window;
            }
        }
        return null;
    }

    private static ActivityManager.RunningTaskInfo describe(List<Activity> task) {
        Activity top = task.get(0);
        Activity base = task.get(task.size() - 1);
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.taskId = top.getTaskId();
        info.id = info.taskId;
        info.userId = UserHandle.myUserId();
        info.topActivity = top.getComponentName();
        info.baseActivity = base.getComponentName();
        info.realActivity = base.getComponentName();
        info.baseIntent = base.getIntent();
        info.numActivities = task.size();
        info.isRunning = true;
        info.taskDescription = taskDescriptionOf(top);
        info.configuration.setTo(top.getResources().getConfiguration());
        for (Activity activity : task) {
            View window = windowOf(activity);
            if (window != null) {
                info.isVisible = true;
                info.displayId = window.getDisplay() != null ? window.getDisplay().getDisplayId() : 0;
            }
        }
        return info;
    }

    /** What the activity set with setTaskDescription (no label when nothing was set). */
    private static ActivityManager.TaskDescription taskDescriptionOf(Activity activity) {
        try {
            Field field = Activity.class.getDeclaredField("mTaskDescription");
            field.setAccessible(true);
            return new ActivityManager.TaskDescription((ActivityManager.TaskDescription) field.get(activity));
        } catch (ReflectiveOperationException e) {
            return new ActivityManager.TaskDescription();
        }
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.isEmpty()) {
                return;
            }
            List<ActivityManager.RunningTaskInfo> visible = getVisibleTasks(0);
            for (OplusTaskInfoChangeListener listener : listeners) {
                listener.onVisibleTasksInfoChange(visible);
            }
        });
    }

    private class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            notifyListeners();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            notifyListeners();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            notifyListeners();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            notifyListeners();
        }
    }
}
