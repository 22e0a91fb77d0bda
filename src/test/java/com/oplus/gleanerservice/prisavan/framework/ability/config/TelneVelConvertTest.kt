package com.oplus.gleanerservice.prisavan.framework.ability.config

import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelneVelConvertTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun row(ext: String) = TelneVelBeanEntity(
        scene = "prisaVan_autoCollect_new", appName = "Shop-com.example.shop", pageName = "Order",
        pageControlName = "com.example.shop.MainActivity", ext = ext
    )

    @Test
    fun sceneRowBecomesAutoPrisaVan() {
        val ext = """{"appType": 2, "subType": 1, "switchOpen": true, "targetActivity": "com.example.shop.PayActivity",
            "whitelist": ["com.example.shop.DoneActivity"], "extractionRule": {"type": 2, "preExtractPage": true},
            "settingsSubTitleText": [{"version": "16.0", "value": "Bills"}]}"""
        val item = row(ext).toAutoPrisaVan(context, false)
        assertEquals("com.example.shop", item.packageName)
        assertEquals("Shop", item.appName)
        assertEquals("com.example.shop.MainActivity", item.activityName)
        assertEquals("com.example.shop.PayActivity", item.targetActivity)
        assertEquals(2, item.appType)
        assertEquals(1, item.subType)
        assertEquals("Bills", item.settingsSubTitleText)
        assertEquals(listOf("com.example.shop.DoneActivity"), item.whitelist)
        assertEquals(2, item.extractionRule?.type)
        assertTrue(item.extractionRule!!.preExtractPage)

        val plain = row("-1").toAutoPrisaVan(context, false)
        assertEquals(-1, plain.appType)
        assertTrue(plain.switchOpen)
    }

    @Test
    fun settingSubTitleIsTheExactVersionElseTheHighestBelow() {
        val items = """{"settingsSubTitleText": [{"version": "16.0", "value": "old"},
            {"version": "17.0.1", "value": "near", "value2": "near bills"}, {"version": "18", "value": "future"}]}"""
        assertEquals("near", pickSettingSubTitle(JSONObject(items), false))
        assertEquals("near bills", pickSettingSubTitle(JSONObject(items), true))
        val exact = """{"settingsSubTitleText": [{"version": "17.0.4", "value": "exact"}, {"version": "17.0.3", "value": "below"}]}"""
        assertEquals("exact", pickSettingSubTitle(JSONObject(exact), false))
        assertEquals("", pickSettingSubTitle(JSONObject("{}"), false))
    }

    @Test
    fun notificationRowAndPaymentTips() {
        val notes = row("""{"ext": "{\"filterRegex\": \"paid\"}"}""").toNotificationAutoNotes()
        assertEquals("com.example.shop", notes.packageName)
        assertEquals("Shop", notes.appName)
        assertEquals("paid", notes.ext?.filterRegex)
        assertNull(row("{}").toNotificationAutoNotes().ext)

        assertNull(row("-1").toAutoPaymentTips())
        val tips = row("""{"title": "Record it?", "sceneTitle": "Paid"}""").toAutoPaymentTips()!!
        assertEquals("Record it?", tips.title)
        assertEquals("Paid", tips.sceneTitle)
        assertEquals("", tips.appTitle)
    }
}
