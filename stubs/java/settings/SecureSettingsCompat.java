// Stand-in for the device's privileged writer of secure settings (settings.SecureSettingsCompat),
// used when the app may not write the secure table itself. It writes Android's secure settings table
// through the running application's ContentResolver.
package settings;

import android.app.ActivityThread;
import android.provider.Settings;

public final class SecureSettingsCompat {
    private SecureSettingsCompat() {
    }

    public static boolean putString(String name, String value) {
        return Settings.Secure.putString(
                ActivityThread.currentApplication().getContentResolver(), name, value);
    }
}
