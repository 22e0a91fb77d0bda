// Stand-in for the device's wrapper of android.view.WindowManager's hidden members
// (com.oplus.wrapper.view): the hidden window types, with Android's values.
package com.oplus.wrapper.view;

public final class WindowManager {
    private WindowManager() {
    }

    public static final class LayoutParams {
        public static final int TYPE_NAVIGATION_BAR =
                android.view.WindowManager.LayoutParams.TYPE_NAVIGATION_BAR;
        public static final int TYPE_NAVIGATION_BAR_PANEL =
                android.view.WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL;
        public static final int TYPE_STATUS_BAR_SUB_PANEL =
                android.view.WindowManager.LayoutParams.TYPE_STATUS_BAR_SUB_PANEL;
        public static final int TYPE_VOLUME_OVERLAY =
                android.view.WindowManager.LayoutParams.TYPE_VOLUME_OVERLAY;

        private LayoutParams() {
        }
    }
}
