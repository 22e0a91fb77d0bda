package app.article

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.content.pm.PackageInfo
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.accessibility.PrisaVanAccessibilityManager
import collect.PaymentCollector
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.oplus.aimemory.MemoryStoreProvider
import com.oplus.gleanerservice.prisavan.business.service.DataCollectService
import com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService
import eltario.SettingsScenes
import launcher.MemoryApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.shadows.ShadowSystemProperties

/**
 * An article page under auto-collect: a tap that stars it, seen through its extraction rule, collects
 * it into memory (ArticleCollector, through the collect service).
 */
@RunWith(RobolectricTestRunner::class)
class ArticleExtractorTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val accessibility = Robolectric.buildService(PrisaVanAccessibilityService::class.java).create().get()
    private val page = Robolectric.buildActivity(Activity::class.java, Intent().setComponent(ComponentName("com.example.news", ACTIVITY))).setup()
    private val star = Button(app).apply { text = "Star"; setOnClickListener { text = if (text == "Star") "Starred" else "Star" } }
    private val title = TextView(app).apply { text = "Rain tomorrow"; isClickable = true }

    @After
    fun leave() {
        PaymentCollector.stop(app, ACTIVITY)
        page.pause().stop().destroy()
    }

    private fun configure(supportVersion: String) {
        // Before OS 26.2 the page's url, title and text come from the favorite service.
        ShadowSystemProperties.override("ro.build.version.oplus.api", "26")
        ShadowSystemProperties.override("ro.build.version.oplus.sub_api", "1")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.news"; versionName = "5.1" })
        val rule = """{"type": 2, "targetView": [{"supportVersion": ["$supportVersion"], "viewClassName": "android.widget.Button",
            "textType": 2, "starTextPattern": [{"textSelected": "Starred", "textUnSelected": "Star"}]}]}"""
        SettingsScenes.configure(TelneVelBeanEntity(scene = "prisaVan_autoCollect_new", appName = "News-com.example.news",
            pageName = "Article", pageControlName = ACTIVITY, ext = """{"appType": 1, "extractionRule": $rule}"""))
        val article = WebView(page.get()).apply {
            loadDataWithBaseURL("https://news.example/rain", "<title>Rain tomorrow</title><p>Bring an umbrella.</p>", "text/html", "utf-8", null)
        }
        page.get().setContentView(LinearLayout(app).apply { addView(title); addView(article); addView(star) })
        shadowOf(Looper.getMainLooper()).idle()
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
        .filter { it.component?.className == DataCollectService::class.java.name && it.getIntExtra("triggerType", 0) == 12 }.toList()

    @Test
    fun starringTheArticleCollectsItIntoMemoryAndUnstarringDoesNot() {
        MemoryApp.install(app)
        configure("5.0")
        PaymentCollector.start(app, ACTIVITY)

        tap(title)
        tap(star)
        val collect = collectStarts().single()
        tap(star)
        assertEquals(0, collectStarts().size)
        PaymentCollector.stop(app, ACTIVITY)
        assertTrue(PrisaVanAccessibilityManager.eventListeners.isEmpty())

        val service = Robolectric.buildService(DataCollectService::class.java, collect).create().startCommand(0, 1).get()
        repeat(300) { if (!shadowOf(service).isStoppedBySelf) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) } }
        val stored = MemoryStoreProvider.memories(app).single().getJSONArray("stages").getJSONObject(0).getJSONObject("data")
        assertEquals(listOf("Rain tomorrow", "https://news.example/rain", 12),
            listOf(stored.getString("title"), stored.getString("deepLink"), JSONObject(stored.getString("extraData")).getInt("triggerType")))
    }

    @Test
    fun aRuleForNewerVersionsOfTheAppWatchesNothing() {
        configure("6.0")
        PaymentCollector.start(app, ACTIVITY)

        tap(star)
        assertEquals(0, collectStarts().size)
        assertTrue(PrisaVanAccessibilityManager.eventListeners.isEmpty())
    }

    companion object {
        private const val ACTIVITY = "android.app.Activity"
    }
}
