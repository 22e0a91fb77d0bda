// Stand-in for the device's feature configuration (com.oplus.content.OplusFeatureConfigManager): a
// feature is a system feature of Android's PackageManager (under Robolectric,
// ShadowPackageManager.setSystemFeature).
package com.oplus.content;

import android.app.ActivityThread;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    private OplusFeatureConfigManager() {
    }

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        return ActivityThread.currentApplication().getPackageManager().hasSystemFeature(name);
    }
}
