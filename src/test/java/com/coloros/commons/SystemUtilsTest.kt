package com.coloros.commons

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemUtilsTest {

    @Test
    fun theStrengthenSwitchIsOnUntilExplicitlyTurnedOff() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(true, SystemUtils.getStrengthenSwitchState(context))
        SystemUtils.setStrengthenSwitchState(context, false)
        assertEquals(false, SystemUtils.getStrengthenSwitchState(context))
        SystemUtils.setStrengthenSwitchState(context, true)
        assertEquals(true, SystemUtils.getStrengthenSwitchState(context))
    }
}
