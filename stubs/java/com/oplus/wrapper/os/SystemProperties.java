// Stand-in for the device's system properties wrapper (com.oplus.wrapper.os.SystemProperties):
// reads Android's own property store (under Robolectric a map that a run or test sets through
// ShadowSystemProperties.override).
package com.oplus.wrapper.os;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
