package com.coloros.commons.appswitch

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import app.accessibility.PrisaVanAccessibilityManager
import com.coloros.commons.ThreadUtil
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import eltario.SettingsScenes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AppSwitchServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun scene(app: String, pkg: String, ext: String) = TelneVelBeanEntity(
        scene = "prisaVan_autoCollect_new", appName = "$app-$pkg", pageName = app,
        pageControlName = "$pkg.MainActivity", ext = ext
    )

    @Before
    fun configure() {
        SettingsScenes.install("com.oplus.exsystemservice", "oplus.exsystemservice.appswitch.messenger")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.shop"; versionName = "1.0" })
        listOf("flash_memory_switch_enable", "auto_flash_memory_switch_enable", "auto_flash_memory_bills_switch_enable")
            .forEach { Settings.System.putInt(app.contentResolver, it, 1) }
        SettingsScenes.configure(
            scene("Shop", "com.example.shop", """{"appType": 1, "extractionRule": {"type": 2, "targetView": [{"supportVersion": ["1.0"]}]}}"""),
            scene("Pay", "com.example.pay", """{"appType": 2, "subType": 1, "targetActivity": "com.example.pay.ResultActivity"}""")
        )
    }

    @After
    fun tearDown() = PrisaVanAccessibilityManager.clearListeners()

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
        CountDownLatch(1).also { done -> ThreadUtil.getHandler().post { done.countDown() } }.await()
    }

    private fun listened() = PrisaVanAccessibilityManager.eventListeners.flatMap { it.getEventTypes() }

    @Test
    fun enteringAWatchedPageStartsItsAutoCollectionAndLeavingStopsIt() {
        send(21, "com.example.shop")
        // the article's extractor waits for the star button's click
        assertEquals(listOf(AccessibilityEvent.TYPE_VIEW_CLICKED), listened())
        send(21, "com.example.pay")
        // the bill capture waits for the result page
        assertEquals(listOf(AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED), listened())

        send(22, "com.example.shop")
        send(22, "com.example.pay")
        assertEquals(emptyList<Int>(), listened())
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
