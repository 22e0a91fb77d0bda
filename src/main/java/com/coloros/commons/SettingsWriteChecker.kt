package com.coloros.commons

import android.Manifest
import android.content.pm.PackageManager

/** Whether this app may write the secure settings table itself. */
object SettingsWriteChecker {
    @JvmStatic
    fun canWriteSecure(): Boolean =
        BaseApplication.contextOrNull?.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
}
