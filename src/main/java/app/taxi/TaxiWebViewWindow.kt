package app.taxi

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.launch.ObserveLog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import kotlin.coroutines.resume

/**
 * The off-screen WebView of the ride page service: renders one page at the display's size without
 * showing it, and reads back its HTML. Used on the main thread.
 */
object TaxiWebViewWindow {
    private const val TAG = "TaxiWebViewWindow"

    private var webView: WebView? = null

    @Volatile
    private var loaded = false

    @SuppressLint("SetJavaScriptEnabled")
    fun startRender(context: Context, url: String): Boolean = runCatching {
        dismiss()
        loaded = false
        val metrics = context.resources.displayMetrics
        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    ObserveLog.debug(TAG, "onPageFinished: $url")
                    loaded = true
                }
            }
            measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
            )
            layout(0, 0, metrics.widthPixels, metrics.heightPixels)
            loadUrl(url)
        }
        true
    }.onFailure {
        ObserveLog.error(TAG, "startRender failed: ${it.message}")
    }.getOrDefault(false)

    /** The rendered page's HTML once it has loaded, or "" when nothing loads within [timeoutMs]. */
    suspend fun fetchHtmlSync(timeoutMs: Long): String {
        val view = webView ?: return ""
        return withTimeoutOrNull(timeoutMs) {
            while (!loaded) kotlinx.coroutines.delay(100)
            suspendCancellableCoroutine<String> { cont ->
                view.evaluateJavascript("(function(){return document.documentElement.outerHTML;})()") { value ->
                    // The script's string comes back as a JSON value.
                    val html = runCatching { JSONArray("[$value]").optString(0) }.getOrDefault("")
                    if (cont.isActive) cont.resume(if (value == "null") "" else html)
                }
            }
        } ?: "".also { ObserveLog.warn(TAG, "fetchHtmlSync: nothing within ${timeoutMs}ms") }
    }

    fun dismiss() {
        webView?.run {
            stopLoading()
            destroy()
        }
        webView = null
        loaded = false
    }
}
