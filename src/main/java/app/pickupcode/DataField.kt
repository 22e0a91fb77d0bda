package app.pickupcode

import android.content.Context
import android.os.Bundle
import app.applet.WebViewCollector
import app.launch.AppletStartUtils
import app.launch.KeyLogTrack
import app.launch.ObserveLog
import app.observe.config.PickupCodeCssQuery
import app.observe.config.PickupCodeOderQuery
import app.zentelio.ZenteLioWindowManager
import app.zentelio.ZenteLioWindowWrapper
import com.google.gson.Gson
import com.oplus.ixvitor.collect.CollectHelper
import com.oplus.ixvitor.navi.NaviHelper
import navi.NativeNavigator
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import task.core.Executor

/**
 * The pickup-code task's executor. Each round brings the order page of the mini program up (in
 * the feel-less window when it is in the back), reads its HTML, picks the orders out of it with
 * the page's H5 rules (or, without rules, looks for the codes the client already knows) and sends
 * them to the client; once every order is done the task finishes.
 */
class DataField(task: PickupCodeTask) : Executor<PickupCodeTask>(task) {
    private var navigation: NativeNavigator.Out? = null
    private var html: String = ""
    private var orders: List<PickupCodeSchema> = emptyList()

    /** The task can only look when it knows its page. */
    override suspend fun runFinalStep(): Boolean = !task.targetPage.isNullOrEmpty()

    override fun isEnabled() {
        ObserveLog.debug(className, "observe ${task.taskKey}: ${task.targetLabel} ${task.targetPage}, order page ${task.isEnabledInTask()}")
    }

    override suspend fun runFourthStep(context: Context): Boolean {
        val userId = task.taskInfo.userId
        val input = NativeNavigator.In(
            context = context,
            packageName = task.packageName,
            userId = userId,
            isTargetPage = { component, _ ->
                component != null && PickupCodeHelper.getUrl(context, component) == task.targetPage
            },
            jumpTo = { AppletStartUtils.jumpApplet(context, task.targetPage, userId, Bundle()) },
        )
        navigation = NaviHelper.navigateWithTimeout(NativeNavigator(), input, NAVIGATE_TIMEOUT)
        return navigation?.success == true
    }

    override suspend fun runFirstStep(context: Context): Boolean {
        val out = CollectHelper.collectWithTimeout(WebViewCollector(), WebViewCollector.In(context, task.componentName.className, 0))
        html = out?.let { runCatching { JSONArray(it.resultText).optString(1) }.getOrNull() }.orEmpty()
        return html.isNotBlank()
    }

    override suspend fun runThirdStep(context: Context): Boolean {
        val document = Jsoup.parse(html)
        val rules = task.getRules()
        if (rules.isNotEmpty()) {
            KeyLogTrack.startH5Parse(task.taskKey)
            orders = rules.flatMap { parse(document, it) }
            KeyLogTrack.endH5Parse(task.taskKey)
            if (orders.isNotEmpty()) {
                task.recordH5Parse()
                return true
            }
        }
        // Without rules, the page is searched for the codes that the client already read.
        val text = document.text()
        orders = task.getKeywords().filter { it.isNotEmpty() && text.contains(it) }.map { order(it, "", "") }
        if (orders.isNotEmpty()) task.markSuccessFlag()
        return orders.isNotEmpty()
    }

    override suspend fun runSecondStep(context: Context): Boolean {
        task.sendData(Gson().toJson(orders))
        if (orders.all { order -> DONE.any { order.orderStatus.contains(it) } }) {
            ObserveLog.info(className, "every order of ${task.taskKey} is done")
            task.sendFinish(1)
        }
        return true
    }

    /** Puts the mini program back where the round found it. */
    override fun getEndTime() {
        val out = navigation ?: return
        if (out.origWinState != app.launch.WindowStates.State.FOREGROUND && out.taskId != null) {
            ZenteLioWindowManager.moveTaskToBack(task.packageName, out.taskId, task.taskInfo.userId)
            ZenteLioWindowWrapper.clearZenteLioParam(out.taskId ?: -1)
        }
        navigation = null
    }

    private fun parse(document: Element, rule: PickupCodeOderQuery): List<PickupCodeSchema> {
        val items = rule.listNodeQuery?.let { select(document, it) } ?: listOf(document)
        return items.mapNotNull { item ->
            val node = rule.itemNodeQuery?.firstNotNullOfOrNull { query -> select(item, query).firstOrNull() } ?: item
            val code = read(node, rule.codeQuery)
            if (code.isEmpty()) null else order(code, read(node, rule.statusQuery), read(node, rule.waitTimeQuery))
        }
    }

    /** The elements of [query]: its label, then its tag within. */
    private fun select(root: Element, query: PickupCodeCssQuery): List<Element> {
        val selector = listOf(query.label, query.tag).filter { it.isNotEmpty() }.joinToString(" ")
        return if (selector.isEmpty()) listOf(root) else root.select(selector)
    }

    /** The value of the first query that finds one: the attribute it names, else the text. */
    private fun read(root: Element, queries: List<PickupCodeCssQuery>?): String =
        queries.orEmpty().firstNotNullOfOrNull { query ->
            select(root, query).firstOrNull()
                ?.let { if (query.attr.isNotEmpty()) it.attr(query.attr) else it.text() }
                ?.trim()?.takeIf { it.isNotEmpty() }
        }.orEmpty()

    private fun order(code: String, status: String, waitTime: String) = PickupCodeSchema(
        productName = "", pickupCode = code, waitTime = waitTime, orderStatus = status, drinkHot = "",
        drinkType = "", orderTime = "", brand = "", brandEn = "", merchantName = task.targetLabel.orEmpty()
    )

    private companion object {
        const val NAVIGATE_TIMEOUT = 10_000L
        /** The statuses of an order that is done: picked up, completed. */
        val DONE = listOf("已取餐", "已完成")
    }
}
