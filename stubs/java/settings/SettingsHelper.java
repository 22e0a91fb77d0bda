// Stand-in for the device's settings helper (settings.SettingsHelper): reader reads Android's secure
// settings table, SystemPropertiesEx its system settings table.
package settings;

import android.content.ContentResolver;
import android.provider.Settings;

public final class SettingsHelper {
    public static final Reader reader = new Reader();

    private SettingsHelper() {
    }

    public static final class Reader {
        private Reader() {
        }

        public int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Secure.getInt(resolver, name, def);
        }

        /** The setting as a boolean: any value but 0 is true; def stands for an unset setting. */
        public boolean getBoolean(ContentResolver resolver, String name, int def) {
            return getInt(resolver, name, def) != 0;
        }
    }

    public static final class SystemPropertiesEx {
        private SystemPropertiesEx() {
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.System.getInt(resolver, name, def);
        }
    }
}
