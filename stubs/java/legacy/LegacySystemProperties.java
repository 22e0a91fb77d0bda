// Stand-in for the device's pre-Android-13 system properties wrapper (legacy.LegacySystemProperties).
// It hands on to Android's SystemProperties (under Robolectric its property map).
package legacy;

import android.os.SystemProperties;

public final class LegacySystemProperties {
    private LegacySystemProperties() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
