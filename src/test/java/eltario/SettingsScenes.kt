package eltario

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.coloros.commons.repository.db.GloableDatabase
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prisavan.config.ConfigInfoManager
import ruleserver.TestRuleServers
import java.time.Duration

/** What the settings screens meet: the configured apps, other apps and their providers. */
object SettingsScenes {
    private val app get() = RuntimeEnvironment.getApplication()

    fun scene(name: String, pkg: String, appType: Int, switchOpen: Boolean = true) = TelneVelBeanEntity(
        scene = "prisaVan_autoCollect_new", appName = "$name-$pkg", pageName = name,
        pageControlName = "$pkg.MainActivity", ext = """{"appType": $appType, "switchOpen": $switchOpen}"""
    )

    val shop get() = scene("Shop", "com.example.shop", 1)
    val pay get() = scene("Pay", "com.example.pay", 2)

    /** These scenes, synced into the database, are the configuration from now on (no server). */
    fun configure(vararg scenes: TelneVelBeanEntity) {
        TestRuleServers.down()
        TestRuleServers.background {
            GloableDatabase.getInstance().getDao().run { clearAll(); saveRules(scenes.toList()) }
            ConfigInfoManager.getAutoPrisaVanList(app, true)
        }
    }

    /** Installs another app, declaring each flag as a true meta-data. */
    fun install(pkg: String, vararg flags: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                metaData = Bundle().apply { flags.forEach { putBoolean(it, true) } }
            }
        })
    }

    /** Runs the main looper, where the loads on IO threads post, until [done] (at most some 10 s). */
    fun waitUntil(done: () -> Boolean = { true }) {
        var rounds = 0
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            Thread.sleep(20)
        } while (!done() && ++rounds < 500)
    }

    /**
     * Another app's provider (the system's app-switch config, the deep thinker's registration): it
     * records each call and answers success, its service enabled while [listening].
     */
    class OtherApp : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
            calls += method to extras
            putInt("result", 0)
            putBoolean("serviceEnable", listening)
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            var listening = false
            val calls = mutableListOf<Pair<String, Bundle?>>()
        }
    }
}
