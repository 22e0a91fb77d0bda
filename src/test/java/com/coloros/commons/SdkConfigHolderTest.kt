package com.coloros.commons

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SdkConfigHolderTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun kind() = listOf(
        ScreenUtil.isFoldDevice(context), ScreenUtil.isFlipDevice(context), ScreenUtil.isTabletDevice(context)
    )

    @Test
    fun aPhoneSizedHingeIsAFlip() {
        assertEquals(listOf(false, false, false), kind())
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertEquals(listOf(true, true, false), kind())
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    fun aLargeScreenIsATabletWithoutAHingeAndAnUnfoldingFoldWithOne() {
        assertEquals(listOf(false, false, true), kind())
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertEquals(listOf(true, false, false), kind())
        assertEquals(true, ScreenUtil.isFoldDeviceUnfolded(context))
    }
}
