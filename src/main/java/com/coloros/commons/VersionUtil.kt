package com.coloros.commons

import android.os.Build

/**
 * Android version checks: the platform wrappers exist from T (API 33) on, the newer capture
 * path from V (API 35) on.
 */
object VersionUtil {
    @JvmStatic
    fun isAboveT(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    @JvmStatic
    fun isOverV(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
}
