package prisavan.config

import android.content.ComponentName
import com.coloros.commons.repository.db.GloableDatabase
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotSwitch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ruleserver.TestRuleServers
import ruleserver.TestRuleServers.background

@RunWith(RobolectricTestRunner::class)
class ConfigInfoManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun emptyDatabase() = background { GloableDatabase.getInstance().getDao().clearAll() }

    @After
    fun stopServer() = TestRuleServers.down()

    private fun window(packageName: String, activity: String) = OplusWindowInfo().apply {
        componentName = ComponentName(packageName, activity)
    }

    @Test
    fun answersFromTheScenesSyncedFromTheServer() {
        TestRuleServers.up()
        TestRuleServers.synced("prisaVan")
        runBlocking {
            val order = ConfigInfoManager.getPrisaVanType(app, "com.example.shop", "com.example.shop.OrderActivity")
            assertEquals(1 to "native", order.listType to order.textType)
            assertEquals(2, ConfigInfoManager.getPrisaVanType(app, "com.android.settings", "AnyActivity").listType)
            assertEquals(0, ConfigInfoManager.getPrisaVanType(app, "com.example.other", "AnyActivity").listType)
            assertEquals(ScreenshotSwitch(1, 1, 0), ConfigInfoManager.getPrisaVanScreenShotSwitch(app))
            assertEquals(listOf("PopupWindow", "InputMethod"), ConfigInfoManager.getTabletSplitSkipWindow().windowNameList)
            assertEquals(
                listOf(ComponentName("com.android.settings", "Main")),
                ConfigInfoManager.getBlackListApps(app, listOf(window("com.android.settings", "Main"), window("com.example.shop", "Main")))
            )
            assertEquals("com.android.settings", JSONObject(ConfigInfoManager.getAIFluidBackList()).getJSONArray("packageList")[0])
            assertEquals("only_duck", ConfigInfoManager.getVoicePrisaVanType(app, "com.android.music", "Player").handleType)
            assertEquals("examplepay", ConfigInfoManager.getPaymentType(app, "com.example.pay", "com.example.pay.ResultActivity"))
            assertEquals("others", ConfigInfoManager.getPaymentType(app, "com.example.pay", "com.example.pay.MainActivity"))
            assertEquals("rule", ConfigInfoManager.getRuleExtractType("com.example.shop", "com.example.shop.OrderActivity").extractType)
            assertEquals(listOf("wx0000000000000001"), ConfigInfoManager.getRuleApplet().map { it.id })
        }
        assertEquals("Record this bill?", background { ConfigInfoManager.getAutoPaymentTips(app) }?.title)
        assertEquals("paid|refunded", background { ConfigInfoManager.getNotificationAppList(app) }.single().ext?.filterRegex)
        val autoList = background { ConfigInfoManager.getAutoPrisaVanList(app, true) }
        assertEquals(listOf("com.example.pay" to 2, "com.example.shop" to 1, "com.example.blog" to 1), autoList.map { it.packageName to it.appType })
        assertEquals("Orders", autoList[1].settingsSubTitleText)
    }

    @Test
    fun localConfigWhenTheServerIsAway() {
        TestRuleServers.down()
        runBlocking {
            assertEquals(2, ConfigInfoManager.getPrisaVanType(app, "com.android.settings", "AnyActivity").listType)
            assertEquals(ScreenshotSwitch(), ConfigInfoManager.getPrisaVanScreenShotSwitch(app))
        }
        assertEquals("paid|received", background { ConfigInfoManager.getNotificationAppList(app) }.single().ext?.filterRegex)
        val autoList = background { ConfigInfoManager.getAutoPrisaVanList(app, true) }
        assertEquals(listOf("com.example.pay" to 2, "com.example.shop" to 1), autoList.map { it.packageName to it.appType })
        assertEquals("", autoList[1].settingsSubTitleText)
    }
}
