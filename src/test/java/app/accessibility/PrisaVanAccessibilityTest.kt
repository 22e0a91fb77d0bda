package app.accessibility

import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrisaVanAccessibilityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val ours = "com.oplus.gleanerservice/com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService"
    private val service = Robolectric.buildService(PrisaVanAccessibilityService::class.java).create().get()

    private fun enabled() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

    @After
    fun tearDown() = PrisaVanAccessibilityManager.clearListeners()

    @Test
    fun eventsReachTheListenersOfTheirType() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ours)
        val received = mutableListOf<Int>()
        PrisaVanAccessibilityManager.registerEventListener(object : AccessibilityEventListener {
            override fun getEventTypes() = mutableListOf(AccessibilityEvent.TYPE_VIEW_CLICKED)
            override fun onAccessibilityEvent(event: AccessibilityEvent?) {
                received.add(event!!.eventType)
            }
        })

        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED))
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED))

        assertEquals(listOf(AccessibilityEvent.TYPE_VIEW_CLICKED), received)
        assertEquals(ours, enabled())
    }

    @Test
    fun withNoListenerTheServiceSwitchesItselfOff() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/a.b.Reader::$ours")

        service.onAccessibilityEvent(null)
        assertEquals("a.b/a.b.Reader::$ours", enabled())

        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED))
        assertEquals("a.b/a.b.Reader", enabled())
    }
}
