package com.coloros.commons.appswitch

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import app.accessibility.PrisaVanAccessibilityManager
import com.coloros.commons.ThreadUtil
import com.coloros.commons.repository.db.GloableDatabase
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService
import datacollect2.DataCollectManager
import eltario.SettingsScenes
import launcher.MemoryApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prisavan.config.ConfigInfoManager
import ruleserver.TestRuleServers
import ruleserver.TestRuleServers.background
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppSwitchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accessibility by lazy { Robolectric.buildService(PrisaVanAccessibilityService::class.java).create().get() }

    @Before
    fun configure() {
        SettingsScenes.install("com.oplus.exsystemservice", "oplus.exsystemservice.appswitch.messenger")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.shop"; versionName = "1.0" })
        listOf("flash_memory_switch_enable", "auto_flash_memory_switch_enable", "auto_flash_memory_bills_switch_enable")
            .forEach { Settings.System.putInt(app.contentResolver, it, 1) }
        // the example apps of the rule server's scene rules, once synced
        background { GloableDatabase.getInstance().getDao().clearAll() }
        TestRuleServers.up()
        TestRuleServers.synced("prisaVan_autoCollect_new")
        background { ConfigInfoManager.getAutoPrisaVanList(app, true) }
    }

    @After
    fun tearDown() {
        PrisaVanAccessibilityManager.clearListeners()
        TestRuleServers.down()
        // the card that showed the bill is gone: the collect session ends
        DataCollectManager.getInstance().setCollectOver()
    }

    /** The system's app-switch service tells of a watched activity entered (21) or left (22). */
    private fun send(what: Int, pkg: String) {
        val binder = Robolectric.buildService(AppSwitchService::class.java).create().get()
            .onBind(Intent("oplus.exsystemservice.service.action.APP_SWITCH_NOTIFY"))!!
        Messenger(binder).send(Message.obtain(null, what).apply {
            obj = Bundle().apply {
                putString("packageName", pkg)
                putString("targetName", "$pkg.MainActivity")
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // the service goes on on the app's worker thread
        CountDownLatch(1).also { done -> ThreadUtil.getHandler().post { done.countDown() } }.await(10, TimeUnit.SECONDS)
    }

    private fun listened() = PrisaVanAccessibilityManager.eventListeners.flatMap { it.getEventTypes() }

    @Test
    fun enteringTheShopsArticlePageWatchesItsStarAndLeavingStopsIt() {
        send(21, "com.example.shop")
        // the article's extractor waits for the star button's click
        assertEquals(listOf(AccessibilityEvent.TYPE_VIEW_CLICKED), listened())
        send(22, "com.example.shop")
        assertEquals(emptyList<Int>(), listened())
    }

    /** On a tablet, where the rule engine takes the view trees that come within its wait. */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    fun thePayAppsResultPageGivesABillAndAfterLeavingTheServiceSwitchesOff() {
        MemoryApp.install(app)
        send(21, "com.example.pay")
        MemoryApp.showPage(listOf("Paid 12.50", "to Cafe"), "com.example.pay/com.example.pay.ResultActivity")
        // the result page opens: its rule (assets/rule/pay_result_rule.json) reads the bill
        accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.example.pay"
            className = "com.example.pay.ResultActivity"
        })
        SettingsScenes.waitUntil { MemoryStoreProvider.memories(app).isNotEmpty() }
        val bill = MemoryStoreProvider.memories(app).single().getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals("com.example.pay Cafe 12.50", bill.getString("text"))

        send(22, "com.example.pay")
        assertEquals(emptyList<Int>(), listened())
        accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        assertEquals("", Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
    }

    @Test
    fun theSystemAsksForTheWatchedPages() {
        val config = background {
            app.contentResolver.call(Uri.parse("content://com.oplus.gleanerservice.appswitch.configprovider"), "request_app_switch_config", null, null)
        }!!
        assertEquals(listOf("com.example.pay.MainActivity", "com.example.shop.MainActivity", "com.example.blog.MainActivity"), config.getStringArrayList("activityList"))
    }

    @Test
    fun nothingStartsWhileTheAutoCollectSwitchIsOff() {
        Settings.System.putInt(app.contentResolver, "auto_flash_memory_switch_enable", 0)
        Settings.System.putInt(app.contentResolver, "auto_flash_memory_bills_switch_enable", 0)
        send(21, "com.example.shop")
        send(21, "com.example.pay")
        assertEquals(emptyList<Int>(), listened())
    }
}
