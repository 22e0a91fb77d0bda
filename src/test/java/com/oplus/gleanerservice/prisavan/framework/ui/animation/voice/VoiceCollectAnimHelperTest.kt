package com.oplus.gleanerservice.prisavan.framework.ui.animation.voice

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindowManagerImpl
import voice.anim.VoiceAnimView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceCollectAnimHelperTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(millis: Long) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun shownViews(): List<android.view.View> {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return (org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(wm)).views.filter { it is VoiceAnimView }
    }

    @Test
    fun overTheUnlockedScreenTheAnimationShowsInAWindowUntilStopped() {
        VoiceCollectAnimHelper.startPlay(app, false, "com.example.Page")
        idle(1000)
        assertEquals(1, shownViews().size)
        VoiceCollectAnimHelper.feedAudio(ShortArray(640), 0.5f)
        VoiceCollectAnimHelper.countDown(9)

        VoiceCollectAnimHelper.stopAnim()
        idle(1000)
        assertEquals(0, shownViews().size)
    }

    @Test
    fun overTheLockScreenTheAnimationPlaysInItsActivityUntilStopped() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        VoiceCollectAnimHelper.startPlay(app, false, "")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VoiceCollectAnimActivity::class.java.name, started.component?.className)
        val activity = Robolectric.buildActivity(VoiceCollectAnimActivity::class.java, started).setup().get()
        idle(1000)
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) is VoiceAnimView)

        VoiceCollectAnimHelper.stopAnim()
        idle(2500)
        assertTrue(activity.isFinishing)
    }
}
