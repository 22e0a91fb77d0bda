package collect

import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import app.accessibility.PrisaVanAccessibilityManager
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService
import eltario.SettingsScenes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PaymentCollectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PrisaVanAccessibilityService::class.java).create().get()

    @After
    fun tearDown() = PrisaVanAccessibilityManager.clearListeners()

    private fun click(text: String) = service.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
            packageName = "com.example.shop"
            className = "android.widget.Button"
            this.text.add(text)
        }
    ).also { shadowOf(Looper.getMainLooper()).idle() }

    // the collection starts; with the memory app's privacy switch off it stops at once, saying so
    private fun collections() = ShadowLog.getLogsForTag("BriretecServiceLog").count { "ai memory not available" in it.msg }

    @Test
    fun aStarOnTheWatchedPageCollectsItUntilThePageIsLeft() {
        SettingsScenes.configure(
            TelneVelBeanEntity(
                scene = "prisaVan_autoCollect_new", appName = "Shop-com.example.shop", pageName = "Shop",
                pageControlName = "com.example.shop.MainActivity",
                ext = """{"appType": 1, "extractionRule": {"targetView": [{"supportVersion": ["9.9"],
                    "viewClassName": "android.widget.Button", "textMatchRule": "^Star",
                    "starTextPattern": [{"textSelected": "Starred", "textUnSelected": "Star"}]}]}}"""
            )
        )
        PaymentCollector.start(app, "com.example.shop.MainActivity")
        assertEquals(
            "com.oplus.gleanerservice/com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService",
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        )

        click("Share")
        click("Starred")
        assertEquals(0, collections())
        click("Star")
        assertEquals(1, collections())

        PaymentCollector.stop(app, "com.example.shop.MainActivity")
        click("Star")
        assertEquals(1, collections())
    }
}
