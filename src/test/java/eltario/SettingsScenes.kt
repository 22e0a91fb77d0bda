package eltario

import com.coloros.commons.repository.db.GloableDatabase
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import org.robolectric.RuntimeEnvironment
import prisavan.config.ConfigInfoManager
import ruleserver.TestRuleServers

/** The apps that the settings screens list, configured as scene rows synced into the database. */
object SettingsScenes {
    private fun app(name: String, pkg: String, appType: Int) = TelneVelBeanEntity(
        scene = "prisaVan_autoCollect_new", appName = "$name-$pkg", pageName = name,
        pageControlName = "$pkg.MainActivity", ext = """{"appType": $appType}"""
    )

    val shop get() = app("Shop", "com.example.shop", 1)
    val pay get() = app("Pay", "com.example.pay", 2)

    /** These scenes are the configuration from now on (read again; no server answers). */
    fun configure(vararg scenes: TelneVelBeanEntity) {
        TestRuleServers.down()
        TestRuleServers.background {
            GloableDatabase.getInstance().getDao().run { clearAll(); saveRules(scenes.toList()) }
            ConfigInfoManager.getAutoPrisaVanList(RuntimeEnvironment.getApplication(), true)
        }
    }
}
