// Stand-in for the device's settings compat wrapper (settings.SettingsCompat). Store reads and writes
// Android's secure settings table (under Robolectric its Settings provider), the same table that
// settings.SettingsWrapper.SettingsHelper uses.
package settings;

import android.content.ContentResolver;
import android.provider.Settings;

public final class SettingsCompat {
    private SettingsCompat() {
    }

    public static final class Store {
        private Store() {
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Secure.getInt(resolver, name, def);
        }

        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return Settings.Secure.putInt(resolver, name, value);
        }
    }
}
