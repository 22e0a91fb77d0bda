package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import android.app.KeyguardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** A card tapped over the lock screen: the router asks to unlock, then opens what the card opens. */
@RunWith(RobolectricTestRunner::class)
class KeyguardRouterActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun overTheLockScreenTheIntentStartsOnceUnlocked() {
        ShadowSettings.setCanDrawOverlays(true)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val memory = Intent("com.oplus.aimemory.action.VIEW_DETAIL").setPackage("com.oplus.aimemory")
        KeyguardRouterActivity.start(app, memory)
        val routerIntent = shadowOf(app).nextStartedActivity

        val router = Robolectric.buildActivity(KeyguardRouterActivity::class.java, routerIntent).setup().get()
        assertNull(shadowOf(router).nextStartedActivity)
        keyguard.setKeyguardLocked(false)
        assertEquals(memory.action, shadowOf(router).nextStartedActivity.action)
        assertTrue(router.isFinishing)
    }

    @Test
    fun withNothingToOpenItCloses() {
        assertTrue(Robolectric.buildActivity(KeyguardRouterActivity::class.java).setup().get().isFinishing)
    }
}
