package app.extract

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The url of the page in front before OS 26.2, by the favorite service. (From 26.2 it is SmartAnalysis',
 * whose rule client reads its server's address once a process: SmartAnalysisTest covers that path.)
 */
@RunWith(RobolectricTestRunner::class)
class UrlExtractorTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private var page: ActivityController<Activity>? = null

    @After
    fun closePage() {
        page?.pause()?.stop()?.destroy()
    }

    @Test
    fun beforeOs26Point2TheFavoriteServiceGivesUrlTitleAndText() {
        os("26", "1")
        showPage()
        var result: PageData? = null

        UrlExtractor().retrieveUrlAndLink(PACKAGE) { result = it }

        val data = await { result }!!
        assertEquals(listOf(URL, "", "Storm warning", "Storm warning Gales tonight."),
            listOf(data.appLink, data.deepLink, data.title, data.content))
    }

    @Test
    fun aDeviceWithoutTheOsVersionUsesTheFavoriteService() {
        showPage()
        var result: PageData? = null

        UrlExtractor().retrieveUrlAndLink(PACKAGE) { result = it }

        assertEquals(URL, await { result }!!.appLink)
    }

    private fun os(api: String, subApi: String) {
        ShadowSystemProperties.override("ro.build.version.oplus.api", api)
        ShadowSystemProperties.override("ro.build.version.oplus.sub_api", subApi)
    }

    private fun showPage() {
        page = Robolectric.buildActivity(Activity::class.java).setup().apply {
            get().setContentView(WebView(get()).apply {
                loadDataWithBaseURL(URL, "<title>Storm warning</title><p>Gales tonight.</p>",
                    "text/html", "utf-8", null)
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> await(get: () -> T?): T? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private companion object {
        const val PACKAGE = "com.example.news"
        const val URL = "https://news.example/storm"
    }
}
