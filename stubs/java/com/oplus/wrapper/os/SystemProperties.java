// Stand-in for the device's wrapper of the hidden android.os.SystemProperties (com.oplus.wrapper.os).
// It hands on to Android's SystemProperties: under Robolectric that is its property map, which a test
// sets with ShadowSystemProperties.override(key, value).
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
