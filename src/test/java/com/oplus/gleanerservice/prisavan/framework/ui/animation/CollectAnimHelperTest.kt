package com.oplus.gleanerservice.prisavan.framework.ui.animation

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.vfxsdk.naive.parse.COEView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The collect animation: in an overlay window, or over the lock screen in its activity, to its last scene's end. */
@RunWith(RobolectricTestRunner::class)
class CollectAnimHelperTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(millis: Long) {
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun shownEffects() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.filterIsInstance<COEView>()

    @Test
    fun overTheUnlockedScreenTheAnimationPlaysInAWindowToItsEnd() {
        CollectAnimHelper.startPlay(app, TriggerType.THREE_FINGERS_UP)
        idle(300)
        assertEquals(1, shownEffects().size)
        assertTrue(CollectAnimHelper.playing.get())
        // Scene01_V, then 400 ms, Scene02-1_V (1 s) and Scene03_V (0.6 s): the last scene's end closes it
        repeat(20) { idle(100) }
        assertEquals(0, shownEffects().size)
        assertFalse(CollectAnimHelper.playing.get())
    }

    @Test
    fun overTheLockScreenItPlaysInItsActivityWhichThenCloses() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        CollectAnimHelper.startPlay(app, TriggerType.MAGIC_KEY, activityName = "com.example.Page")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CollectAnimationActivity::class.java.name, intent.component?.className)

        val activity = Robolectric.buildActivity(CollectAnimationActivity::class.java, intent).setup().get()
        idle(300)
        assertTrue(CollectAnimHelper.playing.get())
        repeat(20) { idle(100) }
        assertTrue(activity.isFinishing)
        assertFalse(CollectAnimHelper.playing.get())
    }
}
