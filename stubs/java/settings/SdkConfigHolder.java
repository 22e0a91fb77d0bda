// Stand-in for the device SDK's base for feature configuration (settings.SdkConfigHolder): a feature
// value is a string in Android's secure settings table, with the caller's default when unset.
package settings;

import android.content.ContentResolver;
import android.provider.Settings;

public class SdkConfigHolder {
    protected String getString(ContentResolver resolver, String name, String def) {
        String value = Settings.Secure.getString(resolver, name);
        return value != null ? value : def;
    }
}
