// Stand-in for the device's system property helper of older platforms (sysprop.SystemPropertyHelper).
// It hands on to Android's SystemProperties (under Robolectric its property map).
package sysprop;

import android.os.SystemProperties;

public final class SystemPropertyHelper {
    private SystemPropertyHelper() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
