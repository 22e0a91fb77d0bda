// Stand-in for the device's wrapper of the hidden android.view.WindowManagerGlobal
// (com.oplus.wrapper.view). It hands on to Android's WindowManagerGlobal.
package com.oplus.wrapper.view;

public final class WindowManagerGlobal {
    private static final WindowManagerGlobal INSTANCE = new WindowManagerGlobal();

    private WindowManagerGlobal() {
    }

    public static WindowManagerGlobal getInstance() {
        return INSTANCE;
    }

    /** Lets the app's windows free memory for the given ComponentCallbacks2 trim level. */
    public void trimMemory(int level) {
        android.view.WindowManagerGlobal.getInstance().trimMemory(level);
    }
}
