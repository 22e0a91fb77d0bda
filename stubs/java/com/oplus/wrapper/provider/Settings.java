// Stand-in for the device's wrapper of android.provider.Settings' hidden names
// (com.oplus.wrapper.provider), with Android's values.
package com.oplus.wrapper.provider;

public final class Settings {
    private Settings() {
    }

    public static final class Secure {
        public static final String USER_SETUP_COMPLETE =
                android.provider.Settings.Secure.USER_SETUP_COMPLETE;

        private Secure() {
        }
    }
}
