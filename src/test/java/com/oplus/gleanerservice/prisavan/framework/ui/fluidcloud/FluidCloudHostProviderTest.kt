package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.content.FileProvider
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.business.service.DataCollectService
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.MasterParamInfo
import com.oplus.gleanerservice.prisavan.framework.ui.CalendarPermissionActivity
import com.oplus.pantanal.seedling.util.SeedlingTool
import datacollect.DataCollectRegistry
import launcher.MemoryApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * The result cards: the card host (created as the system creates it) shows them after a collect,
 * and the card surface's calls reach the calendar, the file viewer, the memory app and the camera.
 */
@RunWith(RobolectricTestRunner::class)
class FluidCloudHostProviderTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: FluidCloudHostProvider

    @Before
    fun setUp() {
        host = Robolectric.setupContentProvider(FluidCloudHostProvider::class.java, "com.oplus.gleanerservice.fluidcloud")
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** The surface outlives a test: its cards go, or the next collect would wait for them. */
    @After
    fun removeCards() {
        CollectFluidCloud.dismissGlobal()
        ScheduleFluidCloud.dismissInstance()
        FileFluidCloud.dismiss()
        MasterParamFluidCloud.dismiss()
        FluidCloudHolder.getInstance().reset()
    }

    @Test
    fun aCollectShowsTheSuccessCardOfTheStoredMemoryAndItOpensTheMemory() {
        MemoryApp.install(app)
        val intent = Intent(app, DataCollectService::class.java).putExtra("triggerType", 8)
            .putExtra("screenshotUri", "file:///shot.png")
        Robolectric.buildService(DataCollectService::class.java, intent).create().startCommand(0, 1)
        val memoryId = await { MemoryStoreProvider.memories(app).singleOrNull()?.getString("memoryId") }
        val card = await { SeedlingTool.getCards().firstOrNull { it.extraData.optString("id") == memoryId } }
        assertEquals(CollectFluidCloud.SERVICE_ID, card.serviceId)
        // the host keeps the card that the surface created
        await { FluidCloudHolder.getInstance().getCards(CollectFluidCloud.SERVICE_ID, card.serviceInstanceId) }

        host.call("goMemory", null, Bundle().apply { putString("id", memoryId) })
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.oplus.aimemory.action.VIEW_DETAIL", started.action)
        assertEquals("com.oplus.aimemory", started.`package`)
        assertEquals(memoryId, started.getStringExtra("id"))
        // the card goes once it is tapped
        await { SeedlingTool.getCards().none { it.serviceId == CollectFluidCloud.SERVICE_ID }.takeIf { it } }
    }

    @Test
    fun aScheduleCardAddsItsEventToTheCalendarOrAsksForThePermissionFirst() {
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        Calendar.event = null
        DataCollectRegistry.notifyEntitiesCollected(listOf(
            CalendarSchedule(1_000L, 2_000L, "Dentist", "Dentist", "Mon 10:00", "Main St", "check-up", "Main St 1")
        ))
        val card = await { SeedlingTool.getCards().firstOrNull { it.serviceId == ScheduleFluidCloud.SERVICE_ID } }
        val id = card.extraData.getString("id")

        host.call("AddSchedule", null, Bundle().apply { putString("id", id) })
        assertEquals(CalendarPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(Calendar.event)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        host.call("AddSchedule", null, Bundle().apply { putString("id", id) })
        assertEquals("Dentist", Calendar.event?.getAsString(CalendarContract.Events.TITLE))
        assertEquals(7L, Calendar.event?.getAsLong(CalendarContract.Events.CALENDAR_ID))
        await { card.pageId.takeIf { it == "pages/result" } }
    }

    @Test
    fun aFileCardOpensItsFileThroughTheFileProvider() {
        // FileProvider keeps each authority's folders for the process; each test has its own data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val file = File(app.filesDir, "ai_temp/note.txt").apply { parentFile?.mkdirs(); writeText("note") }
        host.call("OpenFile", null, Bundle().apply { putString("filePath", file.path) })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://com.oplus.gleanerservice.fileprovider/ai_temp/note.txt", started.data.toString())
        assertEquals("note", app.contentResolver.openInputStream(started.data!!)!!.reader().readText())
    }

    @Test
    fun aCameraPresetCardImportsItsDeepLinkAndWithoutOneOpensNothing() {
        DataCollectRegistry.notifyEntitiesCollected(listOf(MasterParamInfo("Film", "1", "60", "10", "5", "20", "-3",
            "2", "30", "15", "Warm", "Soft", "Light")))
        val card = await { SeedlingTool.getCards().firstOrNull { it.serviceId == MasterParamFluidCloud.SERVICE_ID } }
        val deeplink = card.extraData.getString("action")
        host.call("goCameraBtn", null, Bundle().apply { putString("id", card.serviceInstanceId) })
        assertNull(shadowOf(app).nextStartedActivity)

        host.call("goCamera", null, Bundle().apply { putString("id", card.serviceInstanceId); putString("deeplink", deeplink) })
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.oplus.camera.action.IMPORT_PRESET", started.action)
        assertEquals(deeplink, started.dataString)
        assertTrue(deeplink.contains("filter_intensity=60"))
        await { SeedlingTool.getCards().none { it.serviceId == MasterParamFluidCloud.SERVICE_ID }.takeIf { it } }
    }

    @Test
    fun aCollectCardStaysWhileExpandedAndGoesSoonAfterItIsCollapsed() {
        DataCollectRegistry.notifyCollectSuccess("m2", update = false)
        val card = await { SeedlingTool.getCards().firstOrNull { it.extraData.optString("id") == "m2" } }
        fun resize(old: Int, new: Int) = host.call("onSizeChanged", null,
            Bundle().apply { putBundle("card", card.toBundle()); putInt("oldSize", old); putInt("newSize", new) })
        resize(7, 9)
        advance(6_000)
        assertEquals(card, SeedlingTool.getCards().firstOrNull { it.extraData.optString("id") == "m2" })
        resize(9, 7)
        await { SeedlingTool.getCards().none { it.extraData.optString("id") == "m2" }.takeIf { it } }
    }

    @Test
    fun aFailureCardShowsItsCauseAndABillOpensItsBillDetail() {
        DataCollectRegistry.notifyError(-200, "no network", update = false)
        await { SeedlingTool.getCards().firstOrNull { it.extraData.optString("subTitle") == "No network connection" } }
        host.call("goMemory", null, Bundle().apply { putString("id", "auto_bill_7&x") })
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.oplus.aimemory.action.BILL_DETAIL", started.action)
        assertEquals("auto_bill_7", started.getStringExtra("bill_id"))
    }

    private fun advance(millis: Long) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    private fun <T : Any> await(done: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** The device's calendar provider: one local calendar (id 7); keeps the event inserted. */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(7L, "local", CalendarContract.ACCOUNT_TYPE_LOCAL)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            if (uri.path == CalendarContract.Events.CONTENT_URI.path) event = values
            return Uri.withAppendedPath(uri, "1")
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            var event: ContentValues? = null
        }
    }
}
