// Stand-in for the device's zoom (floating) window service client
// (com.oplus.zoomwindow.OplusZoomWindowManager). Zoom windows are the visible windows in the zoom
// windowing mode, 100 (see android.view.OplusWindowManager); the current one is the top one, and its
// extension holds "topChildTaskId" and the other zoom windows under "ZoomWindows". With none on screen
// the state has type 0, an empty rect and no package.
package com.oplus.zoomwindow;

import android.view.OplusWindowManager;
import com.oplus.app.OplusWindowInfo;
import java.util.ArrayList;

public class OplusZoomWindowManager {
    public static final int WINDOWING_MODE_ZOOM = 100;
    public static final int WINDOW_TYPE_ZOOM = 1;

    private static final OplusZoomWindowManager INSTANCE = new OplusZoomWindowManager();

    private OplusZoomWindowManager() {
    }

    public static OplusZoomWindowManager getInstance() {
        return INSTANCE;
    }

    public OplusZoomWindowInfo getCurrentZoomWindowState() {
        ArrayList<OplusZoomWindowInfo> zoomWindows = new ArrayList<>();
        OplusWindowInfo top = null;
        for (OplusWindowInfo window : new OplusWindowManager().getAllVisibleWindowInfo()) {
            if (window.windowingMode != WINDOWING_MODE_ZOOM) {
                continue;
            }
            if (top == null) {
                top = window;
            } else {
                zoomWindows.add(describe(window));
            }
        }
        if (top == null) {
            return new OplusZoomWindowInfo();
        }
        OplusZoomWindowInfo current = describe(top);
        current.extension.putInt("topChildTaskId", top.taskId);
        current.extension.putParcelableArrayList("ZoomWindows", zoomWindows);
        return current;
    }

    private static OplusZoomWindowInfo describe(OplusWindowInfo window) {
        OplusZoomWindowInfo info = new OplusZoomWindowInfo();
        info.windowType = WINDOW_TYPE_ZOOM;
        info.zoomRect = new android.graphics.Rect(window.mFrame);
        info.zoomPkg = window.packageName;
        return info;
    }
}
