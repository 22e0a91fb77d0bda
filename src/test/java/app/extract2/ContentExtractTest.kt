package app.extract2

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.framework.ability.extract.AppletData
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

/** Each extractor kind reads the page that the test puts on screen, through its startExtract. */
@RunWith(RobolectricTestRunner::class)
class ContentExtractTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private var page: ActivityController<Activity>? = null

    private val component get() = ComponentName(app, Activity::class.java)

    @After
    fun closePage() {
        page?.pause()?.stop()?.destroy()
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp-mdpi")
    fun nativePageGivesItsTextsAndThoseNearTheEdgesOffScreen() {
        showPage(LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(app).apply { text = "Weekly menu" })
            addView(View(app), LinearLayout.LayoutParams(1, 450))
            addView(TextView(app).apply { text = "Soup 3.00" })
            addView(View(app), LinearLayout.LayoutParams(1, 400))
            addView(TextView(app).apply { text = "Open daily" })
        })

        val (code, content) = extract(NativeExtract(app, true))

        assertEquals(1, code)
        assertEquals(listOf("Weekly menu", "Soup 3.00", "Open daily"), content!!.contents)
        assertEquals(listOf("Weekly menu", "Open daily"), content.offScreenContent)
        assertNull(extract(NativeExtract(app, false)).second!!.offScreenContent)
    }

    @Test
    fun specialViewsAreReadFromTheirPictureAndNativeOnesFromTheirText() {
        showPage(specialPage())

        val (code, content) = extract(NativeExtractSpecial(app), SPECIAL)

        assertEquals(1, code)
        assertEquals("Order now", content!!.title)
        assertEquals(listOf("Weekly menu, Order now"), content.contents)
    }

    @Test
    fun specialExtractionWithoutListsIsAFailure() {
        showPage(specialPage())

        assertEquals(-1 to null, extract(NativeExtractSpecial(app)))
    }

    @Test
    fun hybridPageWithoutWebTextFallsBackToItsSpecialViews() {
        showPage(specialPage())

        assertEquals(listOf("Weekly menu, Order now"), extract(HybridContentExtract(app), SPECIAL).second!!.contents)
    }

    @Test
    fun webPageGivesTitleBodyAndUrl() {
        showPage(webView("https://news.example/a/1", ARTICLE))

        val (code, content) = extract(WebQuaroTia(app))

        assertEquals(1, code)
        assertEquals("Rain expected", content!!.title)
        assertEquals(listOf("Rain expected\n$RAIN\n$WIND"), content.contents)
        assertEquals("https://news.example/a/1", content.url)
    }

    @Test
    fun listGivesTheTextsOfItsRows() {
        showPage(ListView(app).apply {
            adapter = ArrayAdapter(app, android.R.layout.simple_list_item_1, listOf("Milk 2.50", "Bread 1.20"))
        })

        val (code, content) = extract(RecyclerQuaroTia(app))

        assertEquals(1, code)
        assertEquals(listOf("Milk 2.50", "Bread 1.20"), content!!.contents)
    }

    @Test
    fun wechatMiniProgramGivesItsLinksAndText() {
        ShadowSystemProperties.override("ro.build.version.oplus.api", "37")
        showPage(webView("https://servicewechat.com/wx0000000000000001/3/pages/goods/detail.html?id=7",
            "<p>Blue kettle</p><p>In stock</p>"))

        val (code, content) = extract(AppletWechatExtractor(app), ExtractParam(null, null, null,
            listOf(AppletData("Shop", "wx0000000000000001", "gh_1", linkRule = 3, dataTextRule = 1))))

        assertEquals(1, code)
        assertEquals("http://miniprogram.example/pullWXMiniProgram?userName=gh_1&path=pages/goods/detail?id=7",
            content!!.wxAppLink)
        assertEquals("https://servicewechat.com/wx0000000000000001/3/pages/goods/detail.html?id=7", content.url)
        assertEquals(listOf("Blue kettle In stock", "wx0000000000000001", "id=7"),
            listOf(content.title, content.appletId, content.appletParams))
        assertEquals(listOf("Blue kettle In stock"), content.contents)
    }

    @Test
    fun wechatPageWithoutAMiniProgramIdIsAFailure() {
        ShadowSystemProperties.override("ro.build.version.oplus.api", "37")
        showPage(webView("https://news.example/a/1", "<p>Blue kettle</p>"))

        assertEquals(-1 to null, extract(AppletWechatExtractor(app)))
    }

    @Test
    fun alipayMiniProgramGivesItsLinkThenItsText() {
        ShadowSystemProperties.override("ro.build.version.oplus.api", "37")
        showPage(webView("https://2021000000000001.hybrid.alipay-eco.com/2021000000000001/1/index.html#pages/item/index?sku=9",
            "<p>Green tea</p>"))

        val extractor = AppletAlipayExtractor(app)
        val param = ExtractParam(null, null, null,
            listOf(AppletData("Shop", "2021000000000001", "2021000000000001", linkRule = 1, dataTextRule = 1)))
        val (code, content) = extract(extractor, param)

        assertEquals(1, code)
        assertEquals("alipays://platformapi/startapp?appId=2021000000000001&page=pages/item/index?sku%3D9",
            content!!.zfbAppLink)
        assertEquals(listOf("", "pages/item/index", "Green tea"), listOf(content.url, content.pagePath, content.title))
        assertEquals(listOf("Green tea"), content.contents)
        // A second extraction by the same extractor reports its own text alone.
        assertEquals(listOf("Green tea"), extract(extractor, param).second!!.contents)
    }

    @Test
    fun miniProgramsBelowOs16AnswerNothing() {
        ShadowSystemProperties.override("ro.build.version.oplus.api", "36")
        showPage(webView("https://servicewechat.com/wx0000000000000001/3/pages/a.html", "<p>x</p>"))
        val calls = mutableListOf<Int>()

        listOf(AppletWechatExtractor(app), AppletAlipayExtractor(app)).forEach {
            it.startExtract(component, ExtractParam(null, null, null, null)) { code, _ -> calls.add(code) }
        }

        assertEquals(emptyList<Int>(), calls)
    }

    @Test
    fun pageWithoutTheViewGivesTheEmptyResult() {
        showPage(TextView(app).apply { text = "Only a label" })

        assertEquals(1 to ArticleContent(), extract(WebQuaroTia(app)))
        assertEquals(1 to ArticleContent(), extract(RecyclerQuaroTia(app)))
    }

    @Test
    fun noPageOnScreenIsAFailure() {
        val (code, content) = extract(WebQuaroTia(app))

        assertEquals(-1, code)
        assertNull(content)
    }

    private fun specialPage() = LinearLayout(app).apply {
        addView(TextView(app).apply { text = "Weekly menu" })
        addView(Button(app).apply { text = "Order now" })
    }

    private fun webView(url: String, html: String) = WebView(app).apply {
        loadDataWithBaseURL(url, html, "text/html", "utf-8", null)
    }

    private fun showPage(view: View) {
        ShadowLog.stream = System.out
        page = Robolectric.buildActivity(Activity::class.java).setup().apply {
            get().setContentView(LinearLayout(get()).apply { addView(view) })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun extract(
        extractor: IContentExtract,
        param: ExtractParam = ExtractParam(null, null, null, null),
    ): Pair<Int, ArticleContent?> {
        var result: Pair<Int, ArticleContent?>? = null
        extractor.startExtract(component, param) { code, content ->
            result = code to content
        }
        return result!!
    }

    private companion object {
        /** TextViews by their text, Buttons by their picture; a Button first among those read by picture is the title. */
        val SPECIAL = ExtractParam(listOf("Button"), listOf("TextView"), listOf("Button"), null)
        const val RAIN = "Rain will reach the coast tonight, forecasters said."
        const val WIND = "Winds pick up after midnight, and the ferries stay in port."
        val ARTICLE = """
            <html><head><title>Rain expected</title></head><body>
            <nav><a href="/">Home</a> <a href="/news">News</a></nav>
            <div class="story"><h1>Rain expected</h1><p>$RAIN</p><p>$WIND</p></div>
            <div class="footer">About us</div>
            </body></html>
        """.trimIndent()
    }
}
