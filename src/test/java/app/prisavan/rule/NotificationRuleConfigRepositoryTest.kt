package app.prisavan.rule

import app.rules.store.NotificationRuleRepo
import app.rules.store.findRuleByPackage
import eltario.SettingsScenes.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.config.NotificationRuleConfigLoader
import ruleserver.TestRuleServers

/** A payment app's notification rule: stored, else from the server, else from the assets. */
@RunWith(RobolectricTestRunner::class)
class NotificationRuleConfigRepositoryTest {
    @After
    fun stopServer() = TestRuleServers.down()

    private fun rule() = runBlocking { NotificationRuleConfigRepository().getNotificationPageRule("com.example.pay", "1.0.0") }!!

    @Test
    fun theServersRule() {
        TestRuleServers.up()
        assertEquals("paid", rule().precondition)
    }

    @Test
    fun theAssetsRuleWhenTheServerIsAway() {
        val rule = rule()
        assertEquals("paid|received", rule.precondition)
        assertEquals("drinks", rule.contentCategoryRules!!.single().category)
    }

    @Test
    fun theServersUpdateReplacesTheStoredRuleAndTheAppVersionsRuleIsTaken() {
        val bundled = NotificationRuleConfigLoader.loadNotificationRules(RuntimeEnvironment.getApplication()).single()
        val store = NotificationRuleRepo()
        store.addRule(bundled.copy(configVersion = "0.9.0"))
        TestRuleServers.up()
        assertEquals("paid|received", rule().precondition)
        waitUntil { store.getRulesForPackage("com.example.pay")!!.any { it.configVersion == "1.0.0" } }
        assertEquals(listOf("1.0.0"), store.getRulesForPackage("com.example.pay")!!.map { it.configVersion })

        val forTwo = bundled.copy(configVersion = "2.0.0", pageRule = bundled.pageRule!!.copy(appVersions = listOf("2.0.0")))
        assertEquals(forTwo, listOf(bundled, forTwo).findRuleByPackage("com.example.pay", "2.0.0"))
    }
}
