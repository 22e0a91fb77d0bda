package com.oplus.gleanerservice.prisavan.function

import android.app.Activity
import android.app.KeyguardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.coloros.commons.repository.db.GloableDatabase
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.coloros.commons.utils.AppContextHolder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import prisavan.config.ConfigInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ruleserver.TestRuleServers.background

@RunWith(RobolectricTestRunner::class)
class FunctionProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://com.oplus.gleanerservice.function")
    private val synced = System.currentTimeMillis()

    private fun scene(scene: String, appName: String, page: String, ext: String) =
        TelneVelBeanEntity(scene = scene, appName = appName, pageName = "", pageControlName = page, ext = ext)

    @Before
    fun configure() {
        // the memory app shows collected pages in landscape too
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.oplus.aimemory"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.oplus.aimemory"
                metaData = Bundle().apply { putInt("supportLandscape", 1) }
            }
        })
        // scenes as synced from the rule server just now: this app's plain Activity is blacklisted
        AppContextHolder.setValue("scene_rule_update_time", synced, commit = true)
        background {
            GloableDatabase.getInstance().getDao().saveRules(listOf(
                scene("prisaVan", "Me-com.oplus.gleanerservice", "android.app.Activity", """{"listType":2}"""),
                scene("prisaVan", "Shop-com.example.shop", "allPages", """{"listType":1}"""),
                scene("prisaVan_sreenshot", "All-all", "allPages", """{"screenshotNormal":1,"screenshotLong":0}""")
            ))
        }
        // the first calls open the database and load the classes: they may pass the 100 ms budget
        runBlocking { ConfigInfoManager.getPrisaVanType(app, "com.example.shop", "Main") }
        supported(6)
    }

    private fun supported(trigger: Int): Int? =
        app.contentResolver.call(uri, "querySupported", null, Bundle().apply { putInt("triggerType", trigger) })?.getInt("supported")

    @Test
    fun supportedOnAPageNotBlacklistedWhenTheScreenshotSwitchIsOn() {
        assertEquals(1, supported(6))
        assertEquals(0, supported(7))
        assertNull(supported(8))
    }

    @Test
    fun notSupportedOnABlacklistedPage() {
        Robolectric.buildActivity(Activity::class.java).setup()
        supported(6) // reads this page's config: it may pass the 100 ms budget, and a late answer is 1
        assertEquals(0, supported(6))
    }

    @Test
    fun notSupportedOnTheLockScreen() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(0, supported(6))
    }

    @Test
    fun configHandsOutTheBlacklistAndTheSwitches() {
        // a caller's binder thread, not the main one (which may not query the database)
        val config = JSONObject(background { app.contentResolver.call(uri, "getConfig", null, null) }!!.getString("config"))
        assertEquals(synced, config.getLong("timestamp"))
        val blacklist = config.getJSONArray("blacklist")
        assertEquals(1, blacklist.length())
        assertEquals("Me-com.oplus.gleanerservice", blacklist.getJSONObject(0).getString("packageName"))
        assertEquals("android.app.Activity", blacklist.getJSONObject(0).getString("pageControlName"))
        assertEquals("""{"screenshotNormal":1,"screenshotLong":0,"screenshotArea":0}""", config.getJSONObject("switches").toString())
    }
}
