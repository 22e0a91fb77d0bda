// Stand-in for the device's window service client (android.view.OplusWindowManager). The windows on
// screen are the windows that this process has added to Android's WindowManagerGlobal (under
// Robolectric: the activities it started and made visible, their dialogs, and overlay windows), top
// first; an activity's window counts as visible until the activity stops. The static helpers at the
// end are shared with the other stand-ins (tasks, screen capture).
package android.view;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.WindowConfiguration;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.UserHandle;
import com.oplus.app.OplusWindowInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OplusWindowManager {

    public OplusWindowManager() {
    }

    public List<OplusWindowInfo> getVisibleWindowInfo(int displayId) {
        List<OplusWindowInfo> infos = new ArrayList<>();
        for (View window : windowViews(true)) {
            if (displayIdOf(window) == displayId) {
                infos.add(describe(window));
            }
        }
        return infos;
    }

    public List<OplusWindowInfo> getAllVisibleWindowInfo() {
        List<OplusWindowInfo> infos = new ArrayList<>();
        for (View window : windowViews(true)) {
            infos.add(describe(window));
        }
        return infos;
    }

    /** The package of the window that has focus: the top visible window that takes focus; "" if none. */
    public String getCurrentFocus() {
        for (View window : windowViews(true)) {
            if ((paramsOf(window).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return describe(window).packageName;
            }
        }
        return "";
    }

    /** The surface of the top visible window of this type (-1: the top activity window), or null. */
    public SurfaceControl getLongshotWindowByTypeForR(int type) {
        for (View window : windowViews(true)) {
            boolean match = type == -1 ? activityOf(window) != null : paramsOf(window).type == type;
            if (match) {
                return surfaceOf(window);
            }
        }
        return null;
    }

    /** The root views of this process's windows, top first; visibleOnly leaves out hidden ones. */
    public static List<View> windowViews(boolean visibleOnly) {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(views);
        if (visibleOnly) {
            views.removeIf(view -> !isVisible(view));
        }
        return views;
    }

    /** The activity that a window belongs to (its token's), or null for other windows. */
    public static Activity activityOf(View window) {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null || paramsOf(window).token == null) {
            return null;
        }
        return thread.getActivity(paramsOf(window).token);
    }

    public static WindowManager.LayoutParams paramsOf(View window) {
        ViewGroup.LayoutParams params = window.getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) params : new WindowManager.LayoutParams();
    }

    public static SurfaceControl surfaceOf(View window) {
        ViewRootImpl root = window.getViewRootImpl();
        return root != null ? root.getSurfaceControl() : null;
    }

    /** The window's frame on screen; its configured bounds while it has not been laid out. */
    public static Rect frameOf(View window) {
        int[] location = new int[2];
        window.getLocationOnScreen(location);
        Rect frame = new Rect(location[0], location[1],
                location[0] + window.getWidth(), location[1] + window.getHeight());
        return frame.isEmpty() ? boundsOf(window) : frame;
    }

    public static OplusWindowInfo describe(View window) {
        WindowManager.LayoutParams params = paramsOf(window);
        Activity activity = activityOf(window);
        OplusWindowInfo info = new OplusWindowInfo();
        info.mFrame = frameOf(window);
        info.mBounds = boundsOf(window);
        info.taskId = activity != null ? activity.getTaskId() : -1;
        info.type = params.type;
        info.windowName = params.getTitle() != null ? params.getTitle().toString() : "";
        info.windowingMode = windowingModeOf(configurationOf(window));
        info.packageName = params.packageName != null
                ? params.packageName : window.getContext().getPackageName();
        info.componentName = activity != null ? activity.getComponentName() : null;
        info.mSurfaceControl = surfaceOf(window);
        info.windowAttributes.copyFrom(params);
        info.extension.putInt("userId", UserHandle.myUserId());
        info.extension.putBoolean("isSplit", activity != null && activity.isInMultiWindowMode());
        return info;
    }

    /** The windowing mode of a configuration; undefined resolves to the display's, full screen. */
    public static int windowingModeOf(Configuration configuration) {
        int mode = configuration.windowConfiguration.getWindowingMode();
        return mode == WindowConfiguration.WINDOWING_MODE_UNDEFINED
                ? WindowConfiguration.WINDOWING_MODE_FULLSCREEN : mode;
    }

    private static boolean isVisible(View window) {
        if (window.getVisibility() != View.VISIBLE) {
            return false;
        }
        Activity activity = activityOf(window);
        return activity == null || (!activity.isFinishing() && !activity.isDestroyed()
                && activity.isVisibleForAutofill());
    }

    private static Configuration configurationOf(View window) {
        Activity activity = activityOf(window);
        Context context = activity != null ? activity : window.getContext();
        return context.getResources().getConfiguration();
    }

    /** The bounds of the window's task (its configuration's), else the whole display. */
    private static Rect boundsOf(View window) {
        Rect bounds = new Rect(configurationOf(window).windowConfiguration.getBounds());
        if (bounds.isEmpty()) {
            WindowManager wm = window.getContext().getSystemService(WindowManager.class);
            bounds.set(wm.getMaximumWindowMetrics().getBounds());
        }
        return bounds;
    }

    private static int displayIdOf(View window) {
        Display display = window.getDisplay();
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }
}
