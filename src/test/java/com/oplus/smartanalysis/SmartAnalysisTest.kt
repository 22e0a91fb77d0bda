package com.oplus.smartanalysis

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import com.oplus.smartanalysis.bean.PageResult
import com.oplus.smartanalysis.rule.RuleManager
import com.oplus.smartanalysis.rule.db.Rule
import com.oplus.smartanalysis.rule.db.RuleDBRepository
import com.oplus.smartanalysis.rule.db.RuleDatabaseManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import ruleserver.PageRuleServer
import ruleserver.RuleServer

@RunWith(RobolectricTestRunner::class)
class SmartAnalysisTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private var page: ActivityController<Activity>? = null

    /** The app starts with the host setting pointing at the stand-in rule server. */
    @Before
    fun start() {
        ShadowLog.stream = System.out
        // The singletons outlive a test under Robolectric: each test starts the library afresh.
        listOf(SmartAnalysis::class.java, RuleDatabaseManager::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        Settings.Secure.putString(app.contentResolver, "com.oplus.smartanalysis.rule_server_host", RuleServer.baseUrl(server))
        SmartAnalysis.init(app)
    }

    @After
    fun closePage() {
        page?.pause()?.stop()?.destroy()
    }

    @Test
    fun ruleInTheDatabaseGivesThePageOnScreen() {
        store(Rule(app_name = "News", package_name = "com.example.paper", config_version = "2.1.0", data = RULE))
        showPage("com.example.paper")

        val result = retrieve("com.example.paper", "2.1.0")!!

        assertEquals(listOf(URL, "Headline", "Body text", "article", ""),
            listOf(result.url, result.title, result.content, result.type, result.error))
    }

    @Test
    fun packageWithoutRuleGivesTheEmptyResult() {
        showPage("com.example.plain")

        val result = retrieve("com.example.plain", "1.0")!!

        assertEquals(PageResult(stamp = "s", package_name = "com.example.plain", error = "get rule failed: rule null"), result)
    }

    @Test
    fun ruleFromTheServerIsStoredAndUsed() {
        pageRules.put("Shop", "com.example.shop", "5.0", RULE)
        showPage("com.example.shop")

        val result = retrieve("com.example.shop", "5.0")!!

        assertEquals(URL, result.url)
        val stored = await { stored("com.example.shop", "5.0") }!!
        assertEquals(listOf("Shop", RULE), listOf(stored.app_name, stored.data))
        assertTrue(stored.update_time, stored.update_time.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun htmlAndVisibleImagesOfThePageInFront() {
        installed("com.example.paper", "2.1.0")
        showPage("com.example.paper")
        val html = AtomicReference<PageResult>()
        val images = mutableListOf<PageResult>()

        SmartAnalysis.instance().retrieveHtmlInfo("com.example.paper") { html.set(this) }
        assertEquals(listOf(URL, HTML), await { html.get() }!!.let { listOf(it.url, it.html) })
        runBlocking {
            SmartAnalysis.instance().retrieveVisibleImageInfo("com.example.paper", 1000, "s", { images += this })
            ShadowSystemProperties.override("ro.build.version.oplus.api", "37")
            SmartAnalysis.instance().retrieveVisibleImageInfo("com.example.paper", 1000, "s", { images += this })
        }

        assertEquals("207", images[0].error)
        assertTrue(images[1].imgInfo, images[1].imgInfo.contains("\"description\":\"Cover\""))
    }

    @Test
    fun destroyStopsTheRetrievalUnderWay() {
        store(Rule(app_name = "News", package_name = "com.example.paper", config_version = "2.1.0", data = RULE))
        installed("com.example.paper", "2.1.0")
        showPage("com.example.paper")
        val result = AtomicReference<PageResult>()
        // Room's reads wait until destroy has come
        val held = ConcurrentLinkedQueue<Runnable>()
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) {
                held.add(runnable)
            }
        })

        SmartAnalysis.instance().retrieveInfoWithPKGName("com.example.paper", "s") { result.set(this) }
        SmartAnalysis.instance().destroy()
        ArchTaskExecutor.getInstance().setDelegate(null)
        held.forEach(ArchTaskExecutor.getIOThreadExecutor()::execute)

        assertNull(await { result.get() })
    }

    @Test
    fun newerServerRuleReplacesTheStoredOneAndTimesRoundTrip() {
        store(Rule(app_name = "Old", package_name = "com.example.mail", config_version = "3.0", data = "[]",
            update_time = "2000-01-01T00:00:00Z"))
        pageRules.put("Mail", "com.example.mail", "3.0", RULE)
        val manager = RuleManager(app)

        assertEquals("Mail", runBlocking { manager.getRule("com.example.mail", "3.0").first() }!!.app_name)
        val updated = await { stored("com.example.mail", "3.0")?.takeIf { it.data == RULE } }!!
        // the stored time is sent back as the timestamp: the server has nothing newer, the DB rule is used
        assertEquals(updated.update_time, runBlocking { manager.getRule("com.example.mail", "3.0").first() }!!.update_time)
    }

    @Test
    fun withoutTheExactVersionTheHighestStoredVersionIsUsed() {
        listOf("1.9", "1.10", "1.2").forEach {
            store(Rule(app_name = "Map", package_name = "com.example.map", config_version = it, data = RULE))
        }

        val rule = runBlocking { RuleManager(app).getRuleUseLocal("com.example.map", "2.0").first() }

        assertEquals("1.10", rule!!.config_version)
    }

    private fun store(rule: Rule) = runBlocking { RuleDBRepository(app).addRule(rule).first() }

    private fun stored(pkg: String, version: String) = runBlocking { RuleDBRepository(app).getRule(pkg, version) }

    private fun installed(pkg: String, version: String) = shadowOf(app.packageManager)
        .installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })

    /** The page of [pkg] in front: a title, a text, a web view with its url and page, a picture. */
    private fun showPage(pkg: String) = Robolectric.buildActivity(Activity::class.java,
        Intent().setComponent(ComponentName(pkg, Activity::class.java.name))).setup().also { page = it }.get().apply {
        setContentView(LinearLayout(this).apply {
            addView(TextView(context).apply { id = android.R.id.title; text = "Headline" })
            addView(TextView(context).apply { id = android.R.id.text1; text = "Body text" })
            addView(WebView(context).apply { loadDataWithBaseURL(URL, HTML, "text/html", "utf-8", null) })
            addView(ImageView(context).apply { contentDescription = "Cover" }, LinearLayout.LayoutParams(120, 80))
        })
    }

    private fun retrieve(pkg: String, version: String): PageResult? {
        installed(pkg, version)
        val result = AtomicReference<PageResult>()
        // as the app asks (UrlExtractor): by package, local rule first
        SmartAnalysis.instance().retrieveInfoV2(pkg, "s", false, { result.set(this) }, 2)
        return await { result.get() }
    }

    private fun <T> await(millis: Long = 5000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    companion object {
        private const val URL = "https://news.example/article/1"
        private const val HTML = "<html><head><title>Headline</title></head><body><p>Body text</p></body></html>"
        private const val RULE = """[{"scene":"collection/article","title":"title","content":"text1"}]"""

        private val pageRules by lazy { PageRuleServer() }
        private val server by lazy { RuleServer.start(0, pageRules) }
    }
}
