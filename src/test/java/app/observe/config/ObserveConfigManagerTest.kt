package app.observe.config

import app.launch.ObserveUtils
import app.observe.status.ObserveType
import com.oplus.ixvitor.providers.ObserveTestState
import com.oplus.ixvitor.utils.network.h5parse.LocalConfigRepository
import config.NetConfigEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObserveConfigManagerTest {
    @Before
    fun setUp() {
        ObserveTestState.reset()
        ObserveUtils.initAppContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun theDatabaseKeepsOneConfigPerSceneAndAFreshOneIsUsedBeforeTheServer() = runBlocking {
        val old = NetConfigEntity("wx1", "pickupCodeH5Query", "1", "com.tencent.mm", rules("old"), System.currentTimeMillis())
        LocalConfigRepository.saveConfig(old)
        LocalConfigRepository.saveConfig(NetConfigEntity("wx1", "pickupCodeH5Query", "1", "com.tencent.mm", rules("new"), System.currentTimeMillis()))
        assertNull(LocalConfigRepository.queryConfig("pickupCodeH5Query", "com.tencent.mm", "wx1", "2"))

        val config = ObserveConfigManager.readObserveConfigByType<PickupCodeOderH5ParseConfig>("pickupCodeH5Query", "wx1")
        assertEquals("new", config!!.pickupCodeH5Query.single().url)
    }

    @Test
    fun withoutDatabaseAndServerTheAssetsAreRead() = runBlocking {
        val taxi = ObserveConfigManager.readObserveConfigByType<TTTaxiObserveConfig>(ObserveType.TYPE_TEAM_TALK_TAXI.value)
        assertEquals(listOf("amap.com", "xiaojukeji.com"), taxi!!.urlRules.map { it.url })
        assertTrue(taxi.extractRules!!.useWebView)
        assertTrue(ObserveConfigManager.isObserveToggleEnabled(ObserveType.TYPE_PICKUP_CODE.value))
        assertFalse(ObserveConfigManager.isObserveToggleEnabled(ObserveType.TYPE_SPORT_EVENT.value))
    }

    @Test
    fun theManifestSaysWhichTypesAreWatched() {
        ConfigInfoManager.init(RuntimeEnvironment.getApplication())
        assertTrue(ConfigInfoManager.isSupportWatch(ObserveType.TYPE_PICKUP_CODE.value))
        assertTrue(ConfigInfoManager.isSupportWatch(ObserveType.TYPE_TEAM_TALK_TAXI.value))
        assertFalse(ConfigInfoManager.isSupportWatch(ObserveType.TYPE_AIR_TICKET_PRICE.value))
        assertFalse(ConfigInfoManager.isSupportWatch("unknown"))
    }

    private fun rules(url: String) = """{"pickupCodeH5Query": [{"appId": "wx1", "url": "$url"}]}"""
}
