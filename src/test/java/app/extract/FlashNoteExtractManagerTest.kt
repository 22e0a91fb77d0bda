package app.extract

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.graphics.Color
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.oplus.camera.Camera
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotRule
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import ruleserver.TestRuleServers
import java.util.concurrent.Executors

/** A page collected by its text type: its screenshot, text, title and links in one PageData. */
@RunWith(RobolectricTestRunner::class)
class FlashNoteExtractManagerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val component = ComponentName("com.tencent.news", "android.app.Activity")
    private val page = Robolectric.buildActivity(Activity::class.java, Intent().setComponent(component)).setup()

    @Before
    fun showArticle() {
        // The rule servers are away (and the app's client points at this test's port).
        TestRuleServers.down()
        // Before OS 26.2 the url comes from the favorite service.
        ShadowSystemProperties.override("ro.build.version.oplus.api", "26")
        ShadowSystemProperties.override("ro.build.version.oplus.sub_api", "1")
        page.get().setContentView(WebView(page.get()).apply {
            loadDataWithBaseURL(URL, "<title>Rain tomorrow</title><p>Bring an umbrella to work.</p>", "text/html", "utf-8", null)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        page.pause().stop().destroy()
    }

    /** Runs startExtract off the main thread, which meanwhile answers the page's callbacks. */
    private fun extract(type: FlashNoteType, trigger: TriggerType = TriggerType.MAGIC_KEY, component: ComponentName = this.component): PageData {
        val executor = Executors.newSingleThreadExecutor()
        val result = executor.submit<PageData> { runBlocking { FlashNoteExtractManager().startExtract(app, trigger, component, type) } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        executor.shutdown()
        return result.get()
    }

    @Test
    fun aWebPageGivesItsTitleTextAndUrl() {
        val data = extract(FlashNoteType(textType = "webview"))
        assertEquals(listOf("Rain tomorrow", "Rain tomorrow\nBring an umbrella to work.", URL, true),
            listOf(data.title, data.content, data.deepLink, data.isArticle))
        assertTrue(data.screenshot != null)
    }

    @Test
    fun aBadRuleBlanksTheUrlOcrPagesKeepNoTextAndScreenshotsOnlyTheImage() {
        assertEquals("", extract(FlashNoteType(textType = "webview", urlBadRule = "news.example")).deepLink)
        val ocr = extract(FlashNoteType(textType = "ocr"))
        assertEquals(listOf("", true, false), listOf(ocr.content, ocr.isOcrPage, ocr.isArticle))
        val shot = extract(FlashNoteType(textType = "webview"), TriggerType.SCREENSHOT)
        assertEquals(listOf(null, null, false), listOf(shot.content, shot.deepLink, shot.isArticle))
        assertTrue(shot.screenshot != null)
    }

    @Test
    fun aCameraPageIsTakenFromItsPreviewViewByTheRuleForItsVersion() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.oplus.camera"; versionName = "2.0" })
        val camera = ComponentName("com.oplus.camera", "com.oplus.camera.Camera")
        val preview = Robolectric.buildActivity(Camera::class.java, Intent().setComponent(camera)).setup()
        preview.get().setContentView(FrameLayout(app).apply { addView(ImageView(app).apply { id = android.R.id.icon; setBackgroundColor(Color.BLUE) }, 120, 90) })
        shadowOf(Looper.getMainLooper()).idle()

        val rule = ScreenshotRule(mutableListOf("1.0"), "icon", "android.widget.ImageView")
        val shot = extract(FlashNoteType(textType = "ocr", screenshotRule = mutableListOf(rule)), component = camera).screenshot!!
        assertEquals(listOf(120, 90, Color.BLUE), listOf(shot.width, shot.height, shot.getPixel(60, 45)))
        preview.pause().stop().destroy()
    }

    private companion object {
        const val URL = "https://news.example/rain"
    }
}
