// Stand-in for the device's OS version helper (version.OsVersionUtils): the OS's sub API level, the
// system property ro.build.version.oplus.sub_api (0 when unset).
package version;

import android.os.SystemProperties;

public final class OsVersionUtils {
    private OsVersionUtils() {
    }

    public static int getVersion() {
        return SystemProperties.getInt("ro.build.version.oplus.sub_api", 0);
    }
}
