package app.taxi

import android.content.Context
import app.applet.WebViewCollector
import app.launch.ObserveLog
import com.google.gson.Gson
import com.oplus.ixvitor.collect.CollectHelper
import com.oplus.ixvitor.impl.tttaxi.TTTaxiSchema
import com.oplus.ixvitor.navi.NaviHelper
import ixvitor.taxi.TTTaxiPolicy
import ixvitor.taxi.TaskHandler
import kotlinx.coroutines.delay
import navi.NativeNavigator
import org.json.JSONArray
import task.core.Executor

/**
 * The ride task's executor. With the WebView enabled the ride page is rendered once in the
 * WebView process and read there each round; else the ride app is brought up (started, or its
 * ride page opened) and its page read. The ride's state, time, distance and plate go to the
 * client whenever they are complete or the state changed; a finished or cancelled order ends the
 * task.
 */
class TTTaxiExecutor(task: TaxiTask) : Executor<TaxiTask>(task) {
    private val handler: TaskHandler = TTTaxiPolicy()
    private var started = false
    private var rendered = false
    private var collection = TaxiCollection()
    private var schema: TTTaxiSchema? = null
    private var lastSchema: TTTaxiSchema? = null

    private val webUrl: String?
        get() = task.taskInfo.targetUrl?.takeIf { task.taskInfo.useWebViewEnabled && it.isNotEmpty() }

    /** The first round waits the configured start delay. */
    override suspend fun runFinalStep(): Boolean {
        if (!started) {
            started = true
            delay(task.taskInfo.firstStartDelayTime)
        }
        return true
    }

    override fun isEnabled() {
        ObserveLog.debug(className, "observe ${task.taskKey}: ${task.packageName}, web page ${webUrl ?: "none"}")
    }

    override suspend fun runFourthStep(context: Context): Boolean {
        webUrl?.let { url ->
            if (!rendered) rendered = TTTaxiWebViewProcessClient.startRender(context, url)
            return rendered
        }
        var opened = false
        val input = NativeNavigator.In(
            context = context,
            packageName = task.packageName,
            userId = task.taskInfo.userId,
            onAppNotStarted = { opened = handler.handleNaviAppBeKilled(context, task) },
            onAppBgHidden = { _, _ -> opened = handler.handleNaviAppInBackgroundAlive(context, task) },
        )
        val out = NaviHelper.navigateWithTimeout(NativeNavigator(), input, NAVIGATE_TIMEOUT)
        // The app's own web page was opened for this round.
        if (opened) task.taskInfo.useWebView = true
        return opened || out?.success == true
    }

    override suspend fun runFirstStep(context: Context): Boolean {
        val url = webUrl
        val content = if (url != null) {
            TTTaxiWebViewProcessClient.fetchHtmlContent(context, url, HTML_TIMEOUT, extractClassNames = TaxiDataExtractor.htmlExtractClassNames)
        } else {
            CollectHelper.collectWithTimeout(WebViewCollector(), WebViewCollector.In(context, task.componentName.className, 3))
                ?.let { runCatching { JSONArray(it.resultText).optString(1) }.getOrNull() }
        }
        collection = TaxiCollection(content)
        ObserveLog.debug(className, "collected $collection")
        return !content.isNullOrBlank()
    }

    override suspend fun runThirdStep(context: Context): Boolean {
        val parsed = handler.parseSchema(collection.content.orEmpty())
        schema = parsed
        return !parsed.hasNoData()
    }

    override suspend fun runSecondStep(context: Context): Boolean {
        val current = schema ?: return false
        if (current.isFinish() || current.isValid() || current.isStateChanged(lastSchema)) {
            task.sendData(Gson().toJson(current.convertToDTO()))
        }
        lastSchema = current
        if (current.isFinish()) {
            ObserveLog.info(className, "ride of ${task.taskKey} is over: ${current.state}")
            task.sendFinish(1)
        }
        return true
    }

    override fun getEndTime() {
        handler.onObserveEnd(app.launch.ObserveUtils.getAppContext(), task)
    }

    private companion object {
        const val NAVIGATE_TIMEOUT = 15_000L
        const val HTML_TIMEOUT = 3_000L
    }
}
