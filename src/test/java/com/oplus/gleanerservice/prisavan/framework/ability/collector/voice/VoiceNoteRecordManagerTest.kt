package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import android.content.ComponentName
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.oplus.asr.SpeechServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VoiceNoteRecordManagerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val events = Collections.synchronizedList(ArrayList<String>())
    private val volumes = Collections.synchronizedList(ArrayList<Float>())
    private var file: File? = null

    private val listener = object : VoiceNoteRecordManager.Listener {
        override fun onRecordStop(onError: Boolean, errMsg: String?) {
            events += "stop error:$onError"
        }

        override fun onError(reason: String) {
            events += "error"
        }

        override fun onVolume(timeMillSeconds: Long, audioData: ShortArray, volume: Float) {
            volumes += volume
        }

        override fun onFileResult(file: File, duration: Long, asrFail: Boolean, asrText: String) {
            this@VoiceNoteRecordManagerTest.file = file
            events += "file duration:$duration asrFail:$asrFail text:'$asrText'"
        }
    }

    @Test
    fun withoutTheSpeechServiceTheFileComesWithAFailedRecognition() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, SpeechServiceHost::class.java))
        val manager = VoiceNoteRecordManager(app)
        assertTrue(manager.startRecord("note-1", 0, listener))
        assertFalse(manager.startRecord("note-2", 0, listener))
        // the device's media service reports two seconds for the file
        val written = File(app.filesDir, "ai_temp/voice").listFiles()!!.single()
        ShadowMediaMetadataRetriever.addMetadata(written.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        manager.stopRecord()
        waitFor { events.size >= 2 }

        assertEquals(listOf("stop error:false", "file duration:2000 asrFail:true text:''"), events)
        assertTrue(volumes.isNotEmpty())
        // 320 kbit/s for two seconds
        assertEquals(80_000L, file!!.length())
        assertEquals(".mp3", file!!.name.takeLast(4))
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        error("timed out; events: $events")
    }
}
