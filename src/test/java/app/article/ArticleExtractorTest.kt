package app.article

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.accessibility.PrisaVanAccessibilityManager
import collect.PaymentCollector
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService
import eltario.SettingsScenes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An article page under auto-collect: a tap that stars it collects it, through its extraction rule. */
@RunWith(RobolectricTestRunner::class)
class ArticleExtractorTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val accessibility = Robolectric.buildService(PrisaVanAccessibilityService::class.java).create().get()
    private val page = Robolectric.buildActivity(Activity::class.java).setup()
    private val star = Button(app).apply { text = "Star"; setOnClickListener { text = if (text == "Star") "Starred" else "Star" } }
    private val title = TextView(app).apply { text = "Rain tomorrow"; isClickable = true }

    @After
    fun leave() {
        PaymentCollector.stop(app, ACTIVITY)
        page.pause().stop().destroy()
    }

    private fun configure(supportVersion: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.news"; versionName = "5.1" })
        val rule = """{"type": 2, "targetView": [{"supportVersion": ["$supportVersion"], "viewClassName": "android.widget.Button",
            "textType": 2, "starTextPattern": [{"textSelected": "Starred", "textUnSelected": "Star"}]}]}"""
        SettingsScenes.configure(TelneVelBeanEntity(scene = "prisaVan_autoCollect_new", appName = "News-com.example.news",
            pageName = "Article", pageControlName = ACTIVITY, ext = """{"appType": 1, "extractionRule": $rule}"""))
        page.get().setContentView(LinearLayout(app).apply { addView(title); addView(star) })
    }

    /** The view is clicked, and the accessibility service hears of it as from another app. */
    private fun tap(view: TextView) {
        view.performClick()
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).also {
            view.onInitializeAccessibilityEvent(it)
            view.onPopulateAccessibilityEvent(it)
            it.setSource(view)
        })
    }

    private fun collectStarts() = generateSequence { shadowOf(app).nextStartedService }
        .count { it.component?.className?.endsWith("DataCollectService") == true && it.getIntExtra("triggerType", 0) == 12 }

    @Test
    fun starringTheArticleCollectsItAndUnstarringDoesNot() {
        configure("5.0")
        PaymentCollector.start(app, ACTIVITY)

        tap(title)
        tap(star)
        assertEquals(1, collectStarts())
        tap(star)
        assertEquals(0, collectStarts())

        PaymentCollector.stop(app, ACTIVITY)
        assertTrue(PrisaVanAccessibilityManager.eventListeners.isEmpty())
    }

    @Test
    fun aRuleForNewerVersionsOfTheAppWatchesNothing() {
        configure("6.0")
        PaymentCollector.start(app, ACTIVITY)

        tap(star)
        assertEquals(0, collectStarts())
        assertTrue(PrisaVanAccessibilityManager.eventListeners.isEmpty())
    }

    companion object {
        private const val ACTIVITY = "android.app.Activity"
    }
}
