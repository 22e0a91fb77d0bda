package app.taxi

import android.content.ComponentName
import android.content.Context
import app.applet.WebViewCollector
import app.launch.ObserveLog
import com.oplus.ixvitor.collect.CollectHelper
import org.json.JSONArray
import org.jsoup.Jsoup

/**
 * The ride apps that can be watched, the ride pages among their web pages (the url rules of the
 * ride config) and the reading of a ride page.
 */
object TTTaxiHelper {
    private const val TAG = "TTTaxiHelper"

    private val WHITELIST_PACKAGES = listOf("com.teamtalk.im", "com.teamtalk.ims")

    @Volatile
    private var urlWhitelist: List<String> = emptyList()

    fun isWhitelisted(packageName: String): Boolean = packageName in WHITELIST_PACKAGES

    fun updateUrlWhitelist(urls: List<String>) {
        ObserveLog.info(TAG, "updateUrlWhitelist: $urls")
        urlWhitelist = urls
    }

    /** The ride page that [url] is on (the url rule it contains), or null. */
    fun resolveUrl(url: String?): String? =
        if (url.isNullOrEmpty()) null else urlWhitelist.firstOrNull { url.contains(it) }

    /** The url of the web page that [component] shows, when it is a ride page. */
    suspend fun getUrl(context: Context, component: ComponentName): String? {
        val out = runCatching {
            CollectHelper.collectWithTimeout(WebViewCollector(), WebViewCollector.In(context, component.className, 3))
        }.getOrNull()
        val url = out?.let { runCatching { JSONArray(it.resultText).optString(0) }.getOrNull() }
        ObserveLog.debug(TAG, "getUrl: $component shows $url")
        return url?.takeIf { resolveUrl(it) != null }
    }

    /**
     * The text of the page: of the elements of the given classes when there are any (one a line),
     * else of its body.
     */
    fun extractHtmlContent(html: String, classNames: List<String>?): String {
        val document = Jsoup.parse(html)
        val parts = classNames.orEmpty().flatMap { document.getElementsByClass(it) }.map { it.text() }
        return if (parts.isNotEmpty()) parts.joinToString("\n") else document.body().text()
    }

    /** The plate number in [content] (the plate pattern of the ride config). */
    fun extractCode(content: String): String? = TaxiDataExtractor.plateRegex.find(content)?.value
}
