// Stand-in for the device's app switch watch list (com.oplus.app.OplusAppSwitchConfig): the activities
// (TYPE_ACTIVITY) and packages (TYPE_PACKAGE) whose entering and leaving the screen an
// OplusAppSwitchManager observer hears of.
package com.oplus.app;

import java.util.ArrayList;
import java.util.List;

public class OplusAppSwitchConfig {
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_PACKAGE = 2;

    final List<String> activities = new ArrayList<>();
    final List<String> packages = new ArrayList<>();

    public OplusAppSwitchConfig() {
    }

    public void addAppConfig(int type, List<String> names) {
        if (type == TYPE_ACTIVITY) {
            activities.addAll(names);
        } else if (type == TYPE_PACKAGE) {
            packages.addAll(names);
        }
    }
}
