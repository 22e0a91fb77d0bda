package app.prisavan.rule

import app.classify.ClassificationRule
import app.rules.store.WebViewRuleRepo
import eltario.SettingsScenes.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.config.WebViewRuleConfigLoader
import ruleserver.TestRuleServers

/** A payment web page read by the web rule of its app and version. */
@RunWith(RobolectricTestRunner::class)
class WebViewRuleEngineTest {
    private val engine = WebViewRuleEngine.getInstance()

    @After
    fun stopServer() = TestRuleServers.down()

    private fun field(type: String, vararg selectors: String, ignore: String? = null, unExtract: String? = null,
                      default: String? = null, types: List<TransactionTypeRule>? = null, classes: List<ClassificationRule>? = null) =
        WebViewFieldRule(type, selectors.toList(), false, default, ignore, null, unExtract, classes, types)

    @Test
    fun theServersWebRuleReadsThePage() {
        TestRuleServers.up()
        val rule = runBlocking { WebViewRuleConfigRepository().getWebViewPageRule("com.example.pay", "com.example.pay.WebActivity", "1.0.0") }!!
        val html = """<div class="amount">-¥12.50</div><span class="shop" title="Cafe"></span>"""
        assertEquals(mapOf("price" to "12.50", "transactionType" to "expenses", "recipient" to "Cafe"), engine.parseHtml(html, rule.fieldRules))
    }

    @Test
    fun theServersUpdateReplacesTheStoredWebRule() {
        val bundled = WebViewRuleConfigLoader.loadWebViewRules(RuntimeEnvironment.getApplication()).single()
        val store = WebViewRuleRepo()
        store.addRule(bundled.copy(configVersion = "0.9.0"))
        assertEquals(bundled.pageRules, store.getRulesForActivity("com.example.pay", "com.example.pay.WebActivity")!!.single().pageRules)
        TestRuleServers.up()
        runBlocking { WebViewRuleConfigRepository().getWebViewPageRule("com.example.pay", "com.example.pay.WebActivity", "1.0.0") }!!
        waitUntil { store.getRulesForActivity("com.example.pay", "com.example.pay.WebActivity")!!.any { it.configVersion == "1.0.0" } }
        assertEquals(listOf("1.0.0"), store.getRulesForActivity("com.example.pay", "com.example.pay.WebActivity")!!.map { it.configVersion })
    }

    @Test
    fun ignoredUnextractedTypedAndClassifiedFields() {
        val html = """<p class="state">Refunded</p><p class="item">Green tea</p><p class="total">+8.00</p>"""
        val shop = field("recipient", ".none", ".item", classes = listOf(ClassificationRule("recipient", "drinks", ".*tea", "drinks")))
        val state = field("state", ".state", types = listOf(TransactionTypeRule("Paid", "expenses"), TransactionTypeRule("Refund", "income")))
        assertEquals(
            mapOf("recipient" to "Green tea", "category" to "drinks", "state" to "Refunded", "transactionType" to "income",
                "note" to "none", "price" to "8.00"),
            engine.parseHtml(html, listOf(shop, state, field("note", ".missing", default = "none"), field("price", ".total")))
        )
        assertEquals(mapOf("recipient" to "Green tea", "state" to ""), engine.parseHtml(html, listOf(field("recipient", ".item"), field("state", ".state", unExtract = "Refund"))))
        assertEquals(emptyMap<String, String>(), engine.parseHtml(html, listOf(field("recipient", ".item"), field("state", ".state", ignore = "Refund"))))
    }
}
