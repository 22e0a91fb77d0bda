package com.oplus.ixvitor.impl.tttaxi

import android.os.Parcel
import app.observe.config.TaxiUrlRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTTaxiTaskInfoTest {
    @Test
    fun theUrlRulesCrossTheParcelToTheWorkService() {
        val info = TTTaxiTaskInfo("https://ride.amap.com/trip", appId = "1001", jobNum = "7").apply {
            taskKey = "ride-1"
            urlRules = listOf(TaxiUrlRule("amap.com", 30_000, null, true))
        }
        val parcel = Parcel.obtain()
        info.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = TTTaxiTaskInfo.CREATOR.createFromParcel(parcel)
        assertEquals(info, copy)
        assertEquals("ride-1", copy.taskKey)
        assertEquals(info.urlRules, copy.urlRules)
    }
}
