package com.oplus.gleanerservice.prisavan.framework.ui

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceRecordActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun started(): Intent {
        VoiceRecordActivity.start(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VoiceRecordActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return intent
    }

    @Test
    fun staysWhileRecordingAndClosesWhenItEnds() {
        val intent = started()
        val activity = Robolectric.buildActivity(VoiceRecordActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)

        VoiceRecordActivity.finishActive()
        assertTrue(activity.isFinishing)
        // one that comes up after the recording ended closes at once
        val late = Robolectric.buildActivity(VoiceRecordActivity::class.java, intent).setup().get()
        assertTrue(late.isFinishing)
    }

    @Test
    fun closesAfterTheLongestRecording() {
        val controller = Robolectric.buildActivity(VoiceRecordActivity::class.java, started())
        // time passes between the activity's making and its creation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        val activity = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
        VoiceRecordActivity.finishActive()
    }
}
