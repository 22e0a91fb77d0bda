package com.oplus.utrace.sdk

import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Log
import com.oplus.utrace.core.UTraceService
import com.oplus.utrace.lib.NodeID
import com.oplus.utrace.lib.SpanType
import com.oplus.utrace.sdk.internal.SdkConfigHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UTraceTest {

    @Test
    fun spansLandInTheWindowDatabaseAndReachTheTraceService() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        UTraceApp.context = app
        UTraceApp.moduleName = "demo"
        SdkConfigHolder.applyConfig(Bundle().apply {
            putLong("db_window_millis", 60_000L)
            putLong("send_window_millis", 60_000L)
            putLong("boot_delay_millis", 0L)
        }, "test")
        // The host binds the declared stand-in service, as Android would.
        val component = ComponentName(app, UTraceService::class.java)
        val binder = Robolectric.buildService(UTraceService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)

        val head = UTrace.startHead("load", "load page")
        val child = UTrace.start(head, "parse", "parse page")
        UTrace.addSpanTags(child, mapOf("size" to "3"))
        UTrace.end(child, CompletionType.COMPLETE)
        UTrace.end(head)

        val records = File(app.filesDir, "utrace/sdk/records")
        waitFor { records.list()?.any { it.matches(Regex("com_oplus_gleanerservice_demo_main_\\d{4}(_\\d\\d){4}\\.db")) } == true }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(64)) // past the window's end
        val received = File(app.filesDir, "utrace/core/received")
        waitFor { received.list()?.isNotEmpty() == true && records.list()?.none { it.endsWith(".db") } == true }

        val db = SQLiteDatabase.openDatabase(received.listFiles()!!.single().path, null, SQLiteDatabase.OPEN_READONLY)
        val rows = db.rawQuery("SELECT span_name, record_type, tags FROM trace_records", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}|${c.getInt(1)}|${c.getString(2)}" else null }.toList()
        }
        db.close()
        val pkg = app.packageName
        assertEquals(listOf("$pkg(load page)|0|{}", "$pkg(parse page)|0|{}", "$pkg(parse page)|3|{\"size\":\"3\"}",
            "$pkg(parse page)|1|{}", "$pkg(load page)|1|{}"), rows)
    }

    @Test
    fun ulogPrintsAtItsLevelsWithTheTraceAndRespectsTheDebugSwitch() {
        val ctx = UTraceContextV2("t1", NodeID("s_a", 7), null)
        UTrace.setContext(ctx)
        ULog.w("Tag", "hello")
        UTrace.clearContext()
        ULog.d("Tag", "plain")
        assertEquals(listOf("${Log.WARN} hello [t1|null|s_a.7|${UTraceApp.pkgName}]", "${Log.DEBUG} plain"),
            ShadowLog.getLogsForTag("Tag").map { "${it.type} ${it.msg}" })

        // An unsampled span's line drops to DEBUG, which prints only while the debug switch is on.
        ShadowLog.setLoggable("UTrace", Log.INFO)
        UTrace.logWithLevel(SpanType.CodeSpans.value, Log.INFO, "quiet", false)
        ShadowLog.setLoggable("UTrace", Log.DEBUG)
        UTrace.logWithLevel(SpanType.CodeSpans.value, Log.INFO, "loud", false)
        UTrace.logWithLevel(SpanType.CodeSpans.value, Log.INFO, "sampled", true)
        assertEquals(listOf("${Log.DEBUG} loud", "${Log.INFO} sampled"),
            ShadowLog.getLogsForTag("UTrace.Sdk").map { "${it.type} ${it.msg}" })
    }

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
