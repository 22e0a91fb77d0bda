package app.prisavan.rule

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db.RuleConfigDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ruleserver.TestRuleServers
import ruleserver.TestRuleServers.background
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db.RuleConfigRepository as RuleConfigDbRepo

/**
 * A shop's order page read by its extraction rule, chosen by the shop app's version. On a tablet,
 * where the engine takes every tree that the view service hands over within its wait.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
class RuleEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val page = ComponentName(SHOP, "$SHOP.OrderActivity")
    private var shown: ActivityController<Activity>? = null

    @Before
    fun showOrderPage() {
        background { RuleConfigDatabase.getInstance().clearAllTables() }
        shown = Robolectric.buildActivity(Activity::class.java, Intent().setComponent(ComponentName(app, page.className))).setup()
        val activity = shown!!.get()
        activity.setContentView(LinearLayout(activity).apply {
            addView(TextView(activity).apply { id = android.R.id.text1; text = "Order: iced coffee" })
            addView(TextView(activity).apply { id = android.R.id.text2; text = "Total 12.50" })
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun closePage() {
        shown?.pause()?.stop()?.destroy()
        TestRuleServers.down()
    }

    private fun shopVersion(version: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SHOP; versionName = version })

    private fun read() = runBlocking { RuleEngine.instance.retrieveInfoWithTimeout(app, page) }.filterKeys { it != "pageId" }

    @Test
    fun theServersRuleForTheAppVersionIsAppliedThenKeptForTheVersionsAfter() {
        TestRuleServers.up()
        shopVersion("2.0.0")
        assertEquals(mapOf("title" to listOf("Order: iced coffee"), "price" to listOf("12.50"), "category" to listOf("drinks")), read())

        // stored in the background: without the server, a version between the two takes the one before
        TestRuleServers.down()
        (1..50).first { background { runBlocking { RuleConfigDbRepo().getRuleConfigs(SHOP, page.className) } }!!.isNotEmpty() || run { Thread.sleep(100); false } }
        shopVersion("1.5.0")
        assertEquals(mapOf("title" to listOf("Order: iced coffee"), "category" to listOf("other")), read())
    }

    @Test
    fun withoutServerOrStoredRuleTheAssetRuleServesItsVersionAndANewerOne() {
        shopVersion("1.0.0")
        assertEquals(mapOf("title" to listOf("Order: iced coffee"), "category" to listOf("other")), read())
        shopVersion("0.9.0")
        assertEquals(emptyMap<String, List<String>>(), read())
    }

    private companion object {
        const val SHOP = "com.example.shop"
    }
}

