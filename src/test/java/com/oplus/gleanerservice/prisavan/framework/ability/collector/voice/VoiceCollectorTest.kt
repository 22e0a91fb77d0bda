package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import app.prisavan.tracking.LargeScreenNoteResult
import collect.CollectStartInfo
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.business.service.DataCollectService
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ui.VoicePermissionActivity
import datacollect.CollectListener
import datacollect.DataCollectRegistry
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.CollectFluidCloud
import datacollect2.DataCollectManager
import launcher.MemoryApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import ruleserver.TestRuleServers
import ruleserver.TestRuleServers.background
import com.coloros.commons.repository.db.GloableDatabase
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * A voice note from the AI key's long press, through the collect service as the system starts it:
 * the press records, its release stops, and the note is stored in the memory app.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceCollectorTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val events = Collections.synchronizedList(ArrayList<String>())
    private val voiceDir get() = File(app.filesDir, "ai_temp/voice")

    /** The synced rules stay in the app's database, which outlives the test. */
    @After
    fun tearDown() {
        TestRuleServers.down()
        background { GloableDatabase.getInstance().getDao().clearAll() }
    }

    @Before
    fun setUp() {
        // The cards of an earlier collection (the surface outlives a test) are gone: a note's card
        // is new, not that one updated, and its end ends the session.
        CollectFluidCloud.dismissGlobal()
        DataCollectManager.getInstance().setCollectOver()
        MemoryApp.install(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(MemoryApp.PACKAGE).applicationInfo!!.metaData =
            Bundle().apply { putInt("is_support_voice_memory", 1) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        DataCollectRegistry.addListener(object : CollectListener {
            override fun onCollectStart() {}
            override fun onCollectSuccess(dataId: String, capsuleTitle: String?, subject: String?, summary: String?, update: Boolean, filePath: String?) {
                events += "success $dataId $capsuleTitle"
            }
            override fun onActivityStart(startInfo: CollectStartInfo, activityName: String, largeScreenNoteResult: LargeScreenNoteResult) {}
            override fun onError(code: Int, message: String, update: Boolean) {
                events += "error $code"
            }
            override fun onCollectFinished() {}
            override fun onStart() {}
        })
    }

    @Test
    fun aLongPressRecordsUntilItsReleaseAndTheNoteIsStored() {
        val service = press(1)
        await { voiceDir.list()?.isNotEmpty() == true }
        idle(1500)
        press(2, service)
        await { shadowOf(service.get()).isStoppedBySelf }
        val memory = MemoryStoreProvider.memories(app).single()
        val data = memory.getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        val audio = File(data.getString("audioFile"))
        assertEquals(voiceDir, audio.parentFile)
        assertTrue(audio.length() > 0)
        assertEquals(TriggerType.AI_KEY_LONG_PRESS.value, JSONObject(data.getString("extraData")).getInt("triggerType"))
        assertEquals(listOf("success ${memory.getString("memoryId")} Voice note saved"), events)
    }

    @Test
    fun onAPageWhoseRuleOnlyDucksMusicGoesOnQuieter() {
        // the rule server's voice rule for the music app: handleType only_duck
        TestRuleServers.up()
        TestRuleServers.synced("voicePrisaVan")
        MemoryApp.showPage(listOf("Now playing"), "com.android.music/.Player")
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        val service = press(1)
        await { voiceDir.list()?.isNotEmpty() == true }
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.focusGain)
        press(2, service)
        await { shadowOf(service.get()).isStoppedBySelf }
        // with music only ducked, no window holds the focus
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(1, MemoryStoreProvider.memories(app).size)
    }

    @Test
    fun withoutTheMicrophoneItAsksForItAndRecordsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        VoicePermissionActivity.running.set(false)
        val service = press(1)
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(VoicePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        press(2, service)
        await { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(null, voiceDir.list()?.firstOrNull())
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun duringACallTheMicrophoneIsReportedInUse() {
        app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_CALL
        val service = press(1)
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(com.oplus.gleanerservice.prisavan.R.string.recording_is_occupied), ShadowToast.getTextOfLatestToast())
        press(2, service)
        await { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(emptyList<JSONObject>(), MemoryStoreProvider.memories(app))
    }

    @Test
    fun aNoteReplacedByAnotherCollectionIsDropped() {
        press(1)
        await { voiceDir.list()?.isNotEmpty() == true }
        idle(1000)
        DataCollectManager.getInstance().startCollect(
            app, CollectStartInfo.createStartInfo(app, TriggerType.SCREENSHOT_AREA, 0, "", "com.example.notes", emptyMap())
                .apply { screenshotUri = "file:///shot.png" }
        )
        await { voiceDir.list()?.isEmpty() == true && events.isNotEmpty() }
        // only the screenshot is stored
        val data = MemoryStoreProvider.memories(app).single().getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals("file:///shot.png", data.getString("screenshot"))
    }

    private fun press(longPressEventType: Int, service: ServiceController<DataCollectService>? = null): ServiceController<DataCollectService> {
        val intent = Intent(app, DataCollectService::class.java)
            .putExtra("triggerType", TriggerType.AI_KEY_LONG_PRESS.value)
            .putExtra("longPressEventType", longPressEventType)
        val controller = service?.withIntent(intent) ?: Robolectric.buildService(DataCollectService::class.java, intent).create()
        return controller.startCommand(0, longPressEventType)
    }

    /** The recorder's threads get real time beside the main looper's clock. */
    private fun idle(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun await(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            idle(100)
        }
        error("timed out; events: $events")
    }
}
