package voice.anim

import android.app.Activity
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
class VoiceAnimViewTest {

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun entersRecordsExitsAndReportsWhenLeftInTheWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // made, as by the overlay window, from a context that is not an activity
        val view = VoiceAnimView(RuntimeEnvironment.getApplication(), false)
        var notRemoved = 0
        view.setOnViewNotRemovedCallback { notRemoved++ }
        activity.setContentView(view)
        // the effect file loads in the background
        Thread.sleep(500)
        idle(1000)

        var exited = false
        view.playRecordStopAnim(false) { exited = true }
        idle(500)
        assertFalse(exited)
        idle(200)
        assertTrue(exited)
        assertEquals(0, notRemoved)
        idle(3000)
        assertTrue(notRemoved > 0)
    }
}
