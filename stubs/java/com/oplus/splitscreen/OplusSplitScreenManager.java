// Stand-in for the device's split-screen service client (com.oplus.splitscreen.OplusSplitScreenManager):
// the screen is split while an activity on screen is in multi-window mode (under Robolectric,
// ShadowActivity.setInMultiWindowMode).
package com.oplus.splitscreen;

import android.app.Activity;
import android.view.OplusWindowManager;
import android.view.View;

public class OplusSplitScreenManager {
    private static final OplusSplitScreenManager INSTANCE = new OplusSplitScreenManager();

    private OplusSplitScreenManager() {
    }

    public static OplusSplitScreenManager getInstance() {
        return INSTANCE;
    }

    public boolean isInSplitScreenMode() {
        for (View window : OplusWindowManager.windowViews(true)) {
            Activity activity = OplusWindowManager.activityOf(window);
            if (activity != null && activity.isInMultiWindowMode()) {
                return true;
            }
        }
        return false;
    }
}
