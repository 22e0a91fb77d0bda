package com.oplus.gleanerservice.prisavan.framework.notification

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.oplus.aimemory.MemoryStoreProvider
import eltario.SettingsScenes
import launcher.MemoryApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ruleserver.TestRuleServers

@RunWith(RobolectricTestRunner::class)
class CollectorNotificationProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun configure() {
        // the deep thinker hands bills' notifications in, and the memory app takes them
        SettingsScenes.install("com.oplus.deepthinker", "support_bills_notification_listener")
        SettingsScenes.install("com.oplus.aimemory", "support_auto_bills_notification_listener")
        listOf("flash_auto_bill_enable", "auto_flash_memory_bills_switch_enable")
            .forEach { Settings.System.putInt(app.contentResolver, it, 1) }
        TestRuleServers.down()
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    private fun insert(pkg: String, title: String, content: String): Bundle =
        app.contentResolver.call(
            Uri.parse("content://com.oplus.gleanerservice.notification"), "insertNotification", null,
            Bundle().apply {
                putString("packageName", pkg)
                putString("title", title)
                putString("content", content)
                putLong("postTime", 1L)
            }
        )!!

    private fun logged(text: String) = ShadowLog.getLogsForTag("BriretecServiceLog").any { text in it.msg }

    @Test
    fun aPaymentNotificationOfAConfiguredAppBecomesABill() {
        MemoryApp.install(app)
        assertTrue(insert("com.example.pay", "You paid 12.50", "to Cafe").getBoolean("success"))
        // the app's notification rule (assets/flashNote/notification_payment_config.json) reads it,
        // and the bill collector stores it in the memory app
        SettingsScenes.waitUntil { MemoryStoreProvider.memories(app).isNotEmpty() }
        assertTrue(logged("extractPaymentData result：{price=12.50, recipient=Cafe, transactionType=expenses}"))
        val data = MemoryStoreProvider.memories(app).single().getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals("Cafe", data.getString("title"))
    }

    @Test
    fun aNotificationOfAnAppWithNoRuleIsNotExtracted() {
        insert("com.example.other", "You paid 3.00", "to Shop")
        SettingsScenes.waitUntil { logged("error = notification not extracted") }
        assertTrue(logged("found no notification rule"))
    }

    @Test
    fun withoutExtrasTheCallFails() {
        val result = app.contentResolver.call(
            Uri.parse("content://com.oplus.gleanerservice.notification"), "insertNotification", null, null
        )!!
        assertEquals(false, result.getBoolean("success"))
        assertEquals("no extras provider", result.getString("message"))
    }
}
