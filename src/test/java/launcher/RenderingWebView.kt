package launcher

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.jsoup.Jsoup
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.URI

/**
 * The start's and the tests' stand-in for the WebView's renderer, which Robolectric leaves out: a
 * page loaded from a file (`file:///android_asset/` from the app's assets, as a device's WebView
 * serves it) or as data counts as rendered at once (its static HTML is the document),
 * the client hears onPageFinished, and a script that reads the document's outerHTML gets it back.
 */
@Implements(WebView::class)
class RenderingWebView : ShadowWebView() {
    private var html: String? = null

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        html = when {
            url.startsWith(ASSETS) -> realView.context.assets.open(url.removePrefix(ASSETS)).reader().use { it.readText() }
            url.startsWith("file:") -> File(URI(url)).readText()
            else -> null
        }
        finishLoad(url)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        html = data
        finishLoad(baseUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val page = html
        val answer = if (page != null && script.contains("outerHTML")) JSONObject.quote(Jsoup.parse(page).outerHtml()) else "null"
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answer) }
    }

    private fun finishLoad(url: String?) {
        val view = realView as WebView
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, url) }
    }

    private companion object {
        const val ASSETS = "file:///android_asset/"
    }
}
