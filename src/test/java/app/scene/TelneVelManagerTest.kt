package app.scene

import com.coloros.commons.repository.db.GloableDatabase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ruleserver.TestRuleServers
import ruleserver.TestRuleServers.background

@RunWith(RobolectricTestRunner::class)
class TelneVelManagerTest {
    @Before
    fun emptyDatabase() = background { GloableDatabase.getInstance().getDao().clearAll() }

    @After
    fun stopServer() = TestRuleServers.down()

    @Test
    fun sceneRowsComeFromTheDatabaseAfterASyncFromTheServer() {
        TestRuleServers.up()
        // the first query starts the sync and waits for it at most 500 ms: ask until it has landed
        val rows = TestRuleServers.synced("prisaVan_sreenshot")
        assertEquals(1, rows.size)
        assertEquals(0, JSONObject(rows[0].ext).getInt("screenshotArea"))
        // the sync stored every scene; the next query reads them without the server
        TestRuleServers.down()
        val stored = background { TelneVelManager.queryScenes("prisaVan") }!!
        assertEquals(listOf("Settings-com.android.settings", "Browser-com.android.browser", "Shop-com.example.shop"), stored.map { it.appName })
    }

    @Test
    fun localAssetRowsWhenTheServerIsAway() {
        TestRuleServers.down()
        assertTrue(background { TelneVelManager.queryScenes("prisaVan") }!!.isEmpty())
        val local = TelneVelManager.queryLocalScenes("prisaVan")!!
        assertEquals(listOf("Settings-com.android.settings", "Browser-com.android.browser"), local.map { it.appName })
        assertEquals(2, JSONObject(local[0].ext).getInt("listType"))
        assertEquals("-1", local[0].viewId)
        assertTrue(TelneVelManager.queryLocalScenes("voicePrisaVan")!!.isEmpty())
    }
}
