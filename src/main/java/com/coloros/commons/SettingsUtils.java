/*
 * Thin static wrappers over Android Settings Global, Secure and System reads and writes. Each
 * getter returns the caller's default when the setting is absent. Writing a secure string picks
 * one of two routes depending on a write check.
 */
package com.coloros.commons;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;

import settings.SecureSettingsCompat;

@SuppressLint("MissingPermission")
public class SettingsUtils {
    public static int getGlobalInt(ContentResolver cr, String name, int def) {
        return Settings.Global.getInt(cr, name, def);
    }

    public static int getSecureInt(ContentResolver cr, String name, int def) {
        return Settings.Secure.getInt(cr, name, def);
    }

    public static int getSystemInt(ContentResolver cr, String name, int def) {
        return Settings.System.getInt(cr, name, def);
    }

    public static String getSecureString(ContentResolver cr, String name) {
        return Settings.Secure.getString(cr, name);
    }

    /**
     * The int passed as def is the value stored, not a default.
     */
    public static boolean putSystemInt(ContentResolver cr, String name, int def) {
        return Settings.System.putInt(cr, name, def);
    }

    public static boolean putSecureString(ContentResolver cr, String name, String value) {
        boolean result = SettingsWriteChecker.canWriteSecure();
        // When canWriteSecure is true, the value goes through the given resolver. Otherwise
        // SecureSettingsCompat.putString is used, and it takes no resolver.
        if(result){
            return Settings.Secure.putString(cr, name, value);
        }else {
            return SecureSettingsCompat.putString(name,value);
        }
    }
}
