package com.oplus.gleanerservice.prisavan.framework.ability.collector.payment

import app.prisavan.tracking.LargeScreenNoteResult
import collect.CollectStartInfo
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import datacollect.CollectListener
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import kotlinx.coroutines.runBlocking
import launcher.MemoryApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentCollectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cards = mutableListOf<String>()

    @Before
    fun setUp() {
        MemoryApp.install(app)
        DataCollectRegistry.addListener(object : CollectListener {
            override fun onCollectStart() {}
            override fun onCollectSuccess(dataId: String, capsuleTitle: String?, subject: String?, summary: String?, update: Boolean, filePath: String?) {
                cards += "${dataId.substringBefore('&')} $capsuleTitle | $subject | $summary"
            }
            override fun onActivityStart(startInfo: CollectStartInfo, activityName: String, largeScreenNoteResult: LargeScreenNoteResult) {}
            override fun onError(code: Int, message: String, update: Boolean) {}
            override fun onCollectFinished() {}
            override fun onStart() {}
        })
    }

    // the cards that showed the bills are gone: the collect session ends, as after any collection
    @After
    fun cardsGone() = DataCollectManager.getInstance().setCollectOver()

    /** A bill as the notification rules hand it over, collected as the collect manager runs it. */
    private fun collect(vararg data: Pair<String, String>) = runBlocking {
        PaymentCollector(
            app, CollectStartInfo.createStartInfo(
                app, TriggerType.AUTO_PAYMENT_NOTIFICATION, 1L, "com.example.pay.MainActivity", "com.example.pay", mapOf(*data)
            )
        ).startCollect()
    }

    @Test
    fun aNotifiedPaymentIsStoredAsABillMemory() {
        collect("price" to "12.5", "recipient" to "Cafe", "paymentTime" to "2024/05/01 12:30")
        val data = MemoryStoreProvider.memories(app).single().getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals("Cafe", data.getString("title"))
        assertEquals("com.example.pay Cafe 12.5 2024-05-01 12:30:00", data.getString("text"))
        assertEquals(listOf("auto_bill -¥12.50 | Payment recorded | Amount -¥12.50"), cards)
    }

    @Test
    fun incomeIsShownWithAPlusAndAnUnreadableAmountAsTheGenericCard() {
        collect("price" to "3", "transactionType" to "income")
        collect("price" to "about 3")
        assertEquals(2, MemoryStoreProvider.memories(app).size)
        assertEquals(
            listOf("auto_bill +¥3.00 | Income recorded | Amount +¥3.00", "auto_bill Collected | Payment recorded | Tap to view it in memory"),
            cards
        )
    }
}
