// Stand-in for the device's settings wrapper (settings.SettingsWrapper). SettingsHelper reads and
// writes Android's secure settings table, the same table as settings.SettingsCompat.Store.
package settings;

import android.content.ContentResolver;
import android.provider.Settings;

public final class SettingsWrapper {
    private SettingsWrapper() {
    }

    public static final class SettingsHelper {
        private SettingsHelper() {
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Secure.getInt(resolver, name, def);
        }

        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return Settings.Secure.putInt(resolver, name, value);
        }
    }
}
