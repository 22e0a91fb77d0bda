package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.oplus.asr.SpeechServiceHost
import com.oplus.gleanerservice.prisavan.framework.ui.VoiceRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val results = Collections.synchronizedList(ArrayList<VoiceRecorder.Result>())
    private val listener = object : VoiceRecorder.ResultListener {
        override fun onStartResult(recordStated: Boolean) {}
        override fun onResult(result: VoiceRecorder.Result) {
            results += result
        }
    }

    @Before
    fun speechService() {
        val binder = Robolectric.buildService(SpeechServiceHost::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SpeechServiceHost::class.java), binder)
    }

    /** The recorder's own thread gets real time to reach its next wait before the clock moves. */
    private fun idle(millis: Long) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(10)
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            idle(50)
        }
        error("timed out")
    }

    private fun waitForResult(): VoiceRecorder.Result {
        waitFor { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun recordsWithMusicHeldBackUntilTheScreenGoesOff() {
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        VoiceRecorder(app, "note-1", null).startRecord(listener)
        var started: Intent? = null
        waitFor { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(VoiceRecordActivity::class.java.name, started!!.component!!.className)
        // the recorder has made its file
        waitFor { File(app.filesDir, "ai_temp/voice").list()?.isNotEmpty() == true }
        idle(1500)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val result = waitForResult() as VoiceRecorder.Result.Success
        assertTrue(result.audioFile.length() > 0)
        assertTrue(result.asrSucceed)
        assertEquals("", result.asrText)
    }

    @Test
    fun stopsByItselfAfterSixtySeconds() {
        VoiceRecorder(app, "note-2", "only_duck").startRecord(listener)
        repeat(59 * 4) { idle(250) }
        assertTrue(results.isEmpty())
        assertTrue(waitForResult() is VoiceRecorder.Result.Success)
    }

    @Test
    fun aStopBeforeTheStartCancels() {
        val recorder = VoiceRecorder(app, "note-3", null)
        recorder.startRecord(listener)
        recorder.stopRecord()
        assertEquals(VoiceRecorder.Result.Cancelled, waitForResult())
    }
}
