package com.coloros.commons

import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class LogUtilTest {

    @After
    fun resetProperties() {
        ShadowSystemProperties.override("persist.sys.assert.panic", "false")
        ShadowSystemProperties.override("persist.sys.alwayson.enable", "false")
        LogUtil.refreshDevelopMode()
    }

    @Test
    fun theLogSwitchSettingRereadsEitherPropertyIntoEveryDevelopFlag() {
        LogUtil.refreshDevelopMode()
        assertFalse(LogUtil.sDevelopMode)
        // The application registered the observer at start; the setting is only a trigger.
        ShadowSystemProperties.override("persist.sys.alwayson.enable", "true")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.notifyChange(Settings.System.getUriFor("log_switch_type"), null)
        assertTrue(LogUtil.sDevelopMode)
        assertEquals(listOf(true, true, true), listOf(LogUtil.isDebug, LogUtil.logEnabled, LogUtil.isDebuggable))

        ShadowLog.clear()
        LogUtil.d("T", "shown")
        ShadowSystemProperties.override("persist.sys.alwayson.enable", "false")
        LogUtil.refreshDevelopMode()
        LogUtil.d("T", "hidden")
        logDebug("T", "hidden too")
        logWarn("T", "warned")
        assertEquals(listOf("T: shown", "T: warned"), ShadowLog.getLogsForTag("BriretecServiceLog").map { it.msg })
    }

    @Test
    fun longInfoIsCutIntoIndexedPartsOf2000() {
        assertEquals(listOf(2000, 2000, 500), LogUtil.splitMessage("x".repeat(4500), 2000).map { it.length })
        assertTrue(LogUtil.splitMessage("", 2000).isEmpty())

        ShadowLog.clear()
        LogUtil.logLongInfo("Long", "sub", "y".repeat(2001))
        val logs = ShadowLog.getLogsForTag("Long").map { it.msg }
        assertEquals(listOf(0, 1), logs.map { it.substringAfter("partIndex= ").substringBefore(",").toInt() })
        assertEquals("y", logs[1].substringAfter("partContent= "))
    }
}
