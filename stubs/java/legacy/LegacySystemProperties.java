// Stand-in for the device's system properties before Android T (legacy.LegacySystemProperties):
// reads Android's own property store, like com.oplus.wrapper.os.SystemProperties.
package legacy;

public final class LegacySystemProperties {
    private LegacySystemProperties() {
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
