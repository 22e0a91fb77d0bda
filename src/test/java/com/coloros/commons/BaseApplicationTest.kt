package com.coloros.commons

import android.app.Activity
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseApplicationTest {

    @Test
    fun startsFromManifestAndHandsOutContexts() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
        assertSame(app, BaseApplication.getAppContext())
        assertSame(app, BaseApplication.context)
        assertSame(app, BaseApplication.getCurrentContext())

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(controller.get(), BaseApplication.currentContext)
        controller.pause()
        assertSame(app, BaseApplication.currentContext)
    }
}
