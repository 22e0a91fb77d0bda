package ixvitor.taxi

import app.taxi.TaxiDataExtractor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTTaxiPolicyTest {
    @Test
    fun aFinishedOrderWinsOverItsDetailsAndATripIsKeptOnceSeen() {
        TaxiDataExtractor.updateKeywordMappings(null)
        TaxiDataExtractor.updateRegexConfig(null)
        TaxiDataExtractor.updateExtractRules(null)
        val policy = TTTaxiPolicy()
        val done = policy.parseSchema("订单已完成\n距你1.2公里 约3分钟\n京A12345")
        assertEquals("订单已完成", done.state)
        assertEquals("", done.time)

        assertEquals("司机正在赶来", policy.parseSchema("司机正在赶来\n距你1.2公里 约3分钟\n京A12345").state)
        val trip = policy.parseSchema("正在前往目的地\n剩余8公里 约20分钟\n京A12345")
        assertEquals(listOf("行程中", "20分钟", "8公里", "京A12345"), listOf(trip.state, trip.time, trip.distance, trip.plate))
        assertEquals("行程中", policy.parseSchema("司机正在赶来 正在前往目的地\n剩余7公里 约18分钟\n京A12345").state)
        val km = policy.parseSchema("正在前往目的地\n约20分钟 剩余8千米\n京A12345")
        assertEquals(listOf("20分钟", "8千米"), listOf(km.time, km.distance))
        assertEquals("无数据", policy.parseSchema("").state)
    }
}
