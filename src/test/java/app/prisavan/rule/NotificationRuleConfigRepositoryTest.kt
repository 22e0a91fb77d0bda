package app.prisavan.rule

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ruleserver.TestRuleServers

/** A payment app's notification rule: from the server, else from the assets. */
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
}
