package com.coloros.commons.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackageUtilsTest {

    @Test
    fun versionsAndMetaDataOfInstalledAndMissingPackages() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.target"
            longVersionCode = (2L shl 32) or 7L
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.target"
                metaData = Bundle().apply { putInt("level", 4) }
            }
        })
        assertEquals((2L shl 32) or 7L, PackageManagerUtils.getLongVersionCode(context, "com.example.target"))
        assertNull(PackageManagerUtils.getLongVersionCode(context, "com.example.missing"))
        assertEquals(4, PackageUtils.getMetaDataInt(context, "com.example.target", "level"))
        // An absent key reads 0; a missing package, or one without meta-data, stays -1.
        assertEquals(0, PackageUtils.getMetaDataInt(context, "com.example.target", "other"))
        assertEquals(-1, PackageUtils.getMetaDataInt(context, "com.example.missing", "level"))
    }
}
