package com.oplus.gleanerservice.prisavan.business.service

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prisavan.tracking.LargeScreenNoteResult
import collect.CollectStartInfo
import com.oplus.gleanerservice.prisavan.R
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import datacollect.CollectListener
import datacollect.EntityListener
import datacollect.DataCollectRegistry
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.CollectFluidCloud
import datacollect2.DataCollectManager
import launcher.MemoryApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * Each trigger of the collect service, started as the system starts it, through the collector it
 * picks to the memory app's store and the collect listeners.
 */
@RunWith(RobolectricTestRunner::class)
class DataCollectServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // The cards of an earlier collection (the surface outlives a test) are gone: nothing
        // continues its memory, and a new card is shown, not that one updated.
        CollectFluidCloud.dismissGlobal()
        DataCollectManager.getInstance().setCollectOver()
        DataCollectRegistry.addListener(object : CollectListener {
            override fun onCollectStart() {}
            override fun onCollectSuccess(dataId: String, capsuleTitle: String?, subject: String?, summary: String?, update: Boolean, filePath: String?) {
                events += "success $dataId $capsuleTitle"
            }
            override fun onActivityStart(startInfo: CollectStartInfo, activityName: String, largeScreenNoteResult: LargeScreenNoteResult) {}
            override fun onError(code: Int, message: String, update: Boolean) {
                events += "error $code $message"
            }
            override fun onCollectFinished() {}
            override fun onStart() {}
        })
    }

    @Test
    fun anAreaScreenshotIsStoredAsItsScreenshot() {
        MemoryApp.install(app)
        val service = start("triggerType" to 8, "packageName" to "com.example.notes", "screenshotUri" to "file:///shot.png")
        await { shadowOf(service).isStoppedBySelf }
        val memory = MemoryStoreProvider.memories(app).single()
        val data = memory.getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals("file:///shot.png", data.getString("screenshot"))
        assertEquals(8, JSONObject(data.getString("extraData")).getInt("triggerType"))
        assertEquals(listOf("success ${memory.getString("memoryId")} Screenshot saved"), events)
    }

    @Test
    fun aKeyClickCollectsThePageInFront() {
        MemoryApp.install(app)
        MemoryApp.showPage(listOf("Flat white, pickup at the counter", "Order 42"))
        start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } }
        val memory = MemoryStoreProvider.memories(app).single()
        val stages = memory.getJSONArray("stages")
        assertTrue(stages.getJSONObject(stages.length() - 1).getJSONObject("data").getString("text").contains("Order 42"))
        assertEquals(listOf("success ${memory.getString("memoryId")} Collected"), events)
    }

    @Test
    fun aMeetingOnThePageGoesToTheEntityListenersOnlyWithTheCalendar() {
        val schedules = mutableListOf<IEntity>()
        DataCollectRegistry.addEntityListener(object : EntityListener {
            override fun onEntitiesCollected(entities: List<IEntity>) { schedules += entities }
        })
        MemoryApp.install(app)
        MemoryApp.showPage(listOf("Team meeting tomorrow 10:00"))
        start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } }
        assertEquals(emptyList<IEntity>(), schedules)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.coloros.calendar" })
        start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } }
        assertEquals(listOf("Team meeting tomorrow 10:00"), schedules.map { (it as CalendarSchedule).title })
    }

    @Test
    fun aCollectionWhileTheLastResultShowsContinuesItsMemory() {
        MemoryApp.install(app, continuous = true)
        MemoryApp.showPage(listOf("Order 42"))
        repeat(2) { start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } } }
        // The first memory is closed when the second collection starts, which stores a new one
        // and, as a continuation, ends without a second success card.
        val memories = MemoryStoreProvider.memories(app)
        assertEquals(2, memories.size)
        val first = events.single().split(' ')[1]
        assertEquals(listOf(first), memories.filter { it.optBoolean("closed") }.map { it.getString("memoryId") })
    }

    @Test
    fun normalAndLongScreenshotsAreStoredWithTheirScreenshot() {
        MemoryApp.install(app)
        MemoryApp.showPage(listOf("Boarding pass"))
        for (trigger in listOf(6, 7)) {
            start("triggerType" to trigger, "screenshotUri" to "file:///shot$trigger.png").let { await { shadowOf(it).isStoppedBySelf } }
        }
        val memories = MemoryStoreProvider.memories(app)
        // The screenshot is stored by its real path.
        assertEquals(listOf("/shot6.png", "/shot7.png"), memories.map { memory ->
            val stages = memory.getJSONArray("stages")
            stages.getJSONObject(stages.length() - 1).getJSONObject("data").getString("screenshot")
        })
        assertEquals(memories.map { "success ${it.getString("memoryId")} Screenshot saved" }, events)
    }

    @Test
    fun blacklistedAndSecurePagesAreNotSupported() {
        // The local scene rules blacklist the settings app (listType 2).
        MemoryApp.install(app)
        val settings = MemoryApp.showPage(listOf("Wi-Fi"), "com.android.settings/.Settings")
        start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } }
        settings.finish()
        MemoryApp.showPage(listOf("Card number")).window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        start("triggerType" to 1).let { await { shadowOf(it).isStoppedBySelf } }
        assertEquals(emptyList<JSONObject>(), MemoryStoreProvider.memories(app))
        assertEquals(listOf(
            "error -110 ${app.getString(R.string.memory_do_not_support)}",
            "error -120 ${app.getString(R.string.memory_do_not_support_sensitive)}"
        ), events)
    }

    @Test
    fun triggersWithoutACollectorOrMemoryAppStoreNothing() {
        // The bare screenshot trigger makes no task; without the memory app nothing starts.
        MemoryApp.install(app)
        assertTrue(start("triggerType" to 4).let { await { shadowOf(it).isStoppedBySelf } })
        shadowOf(app.packageManager).deletePackage(MemoryApp.PACKAGE)
        assertTrue(start("triggerType" to 8, "screenshotUri" to "file:///shot.png").let { shadowOf(it).isStoppedBySelf })
        assertEquals(emptyList<JSONObject>(), MemoryStoreProvider.memories(app))
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun withTheFeatureOffACollectShowsTheSwitchGuideThatAThemeChangeCloses() {
        MemoryApp.install(app)
        Settings.System.putInt(app.contentResolver, "ai_memory_privacy_enable", 0)
        MemoryApp.showPage(listOf("Order 42"))
        start("triggerType" to 1)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val guide = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.open_flash_memory_note), guide.findViewById<TextView>(android.R.id.message)!!.text)
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("com.coloros.direct.CONFIG_CHANGE_LOCAL"))
        assertFalse(guide.isShowing)
        // Shown again by a three-finger collect, its Go opens the memory app's settings.
        ShadowSettings.setCanDrawOverlays(true)
        start("triggerType" to 2)
        await { ShadowDialog.getLatestDialog().let { it !== guide && it.isShowing } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("com.oplus.aimemory.action.VIEW_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertEquals(emptyList<JSONObject>(), MemoryStoreProvider.memories(app))
    }

    private fun start(vararg extras: Pair<String, Any>): DataCollectService {
        val intent = Intent(app, DataCollectService::class.java)
        extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        return Robolectric.buildService(DataCollectService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun await(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        error("timed out; events: $events")
    }
}
