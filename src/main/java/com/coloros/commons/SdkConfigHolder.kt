package com.coloros.commons

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager

/**
 * The kind of device, from Android's own view of it: a device with a hinge folds; a folding one
 * whose largest display stays phone-sized (smallest width under 600 dp) is a flip; one without a
 * hinge whose screen is at least 600 dp wide both ways is a tablet.
 */
object SdkConfigHolder {
    private const val LARGE_SCREEN_DP = 600

    @JvmStatic
    fun isFoldDevice(context: Context?): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE) == true

    @JvmStatic
    fun isFlipDevice(context: Context?): Boolean =
        context != null && isFoldDevice(context) && largestSmallestWidthDp(context) < LARGE_SCREEN_DP

    @JvmStatic
    fun isTabletDevice(context: Context?): Boolean =
        context != null && !isFoldDevice(context) &&
            context.resources.configuration.smallestScreenWidthDp >= LARGE_SCREEN_DP

    private fun largestSmallestWidthDp(context: Context): Int {
        val density = context.resources.displayMetrics.density
        val displays = context.getSystemService(DisplayManager::class.java)?.displays.orEmpty()
        return displays.maxOfOrNull { display ->
            val mode = display.mode
            (minOf(mode.physicalWidth, mode.physicalHeight) / density).toInt()
        } ?: context.resources.configuration.smallestScreenWidthDp
    }
}
