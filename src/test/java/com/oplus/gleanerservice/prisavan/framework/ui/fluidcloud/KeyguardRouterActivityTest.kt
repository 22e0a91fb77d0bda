package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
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
    fun overTheLockScreenTheCardsIntentStartsOnceUnlocked() {
        ShadowSettings.setCanDrawOverlays(true)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        Robolectric.setupContentProvider(FluidCloudHostProvider::class.java, "com.oplus.gleanerservice.fluidcloud")
            .call("goMemory", null, Bundle().apply { putString("id", "m1") })
        val routerIntent = shadowOf(app).nextStartedActivity
        assertEquals(KeyguardRouterActivity::class.java.name, routerIntent.component?.className)

        val router = Robolectric.buildActivity(KeyguardRouterActivity::class.java, routerIntent).setup().get()
        assertNull(shadowOf(router).nextStartedActivity)
        keyguard.setKeyguardLocked(false)
        val memory = shadowOf(router).nextStartedActivity
        assertEquals("com.oplus.aimemory.action.VIEW_DETAIL", memory.action)
        assertEquals("m1", memory.getStringExtra("id"))
        assertTrue(router.isFinishing)
    }

    @Test
    fun withNothingToOpenItCloses() {
        assertTrue(Robolectric.buildActivity(KeyguardRouterActivity::class.java).setup().get().isFinishing)
    }
}
