package eltario

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.preference.PreferenceFragmentCompat
import app.prisavan.FlashAutoConfig
import com.coloros.commons.utils.AppContextHolder
import com.coui.appcompat.preference.COUIButtonPreference
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.coui.appcompat.preference.COUISwitchPreference
import com.oplus.gleanerservice.prisavan.business.settings.AutoNotesPreferenceActivity
import eltario.SettingsScenes.OtherApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoNotesPreferenceFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openNotes(action: String = "AUTO_NOTES"): Pair<AutoNotesPreferenceActivity, PreferenceFragmentCompat> {
        val activity = Robolectric.buildActivity(
            AutoNotesPreferenceActivity::class.java,
            Intent("com.oplus.gleanerservice.action.$action")
        ).setup().get()
        val loading = activity.requireViewById<View>(com.coloros.commons.R.id.loading_container)
        SettingsScenes.waitUntil { loading.visibility == View.GONE }
        return activity to activity.supportFragmentManager
            .findFragmentById(com.coloros.commons.R.id.main_content) as PreferenceFragmentCompat
    }

    private fun find(view: View, text: String): View? = when {
        view is Button && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun mainSwitchSendsTheWatchListAndAnAppsSwitchWritesItsPreference() {
        SettingsScenes.install("com.example.shop")
        SettingsScenes.install("com.oplus.exsystemservice", "oplus.exsystemservice.appswitch.messenger")
        OtherApp.calls.clear()
        Robolectric.setupContentProvider(OtherApp::class.java, "com.oplus.exsystemservice.appswitch.configprovider")
        SettingsScenes.configure(SettingsScenes.shop)
        val (activity, fragment) = openNotes()
        assertEquals("Auto-collect", activity.title)
        val apps = fragment.findPreference<COUIPreferenceCategory>("category_collection_app")!!
        assertFalse(apps.isVisible)

        fragment.findPreference<COUISwitchPreference>("key_auto_memory_notes")!!.performClick()
        assertTrue(FlashAutoConfig.isMemorySwitchEnabled())
        assertTrue(apps.isVisible)
        SettingsScenes.waitUntil { OtherApp.calls.isNotEmpty() }
        assertTrue(OtherApp.calls.last().second!!.getStringArrayList("activityList")!!.contains("com.example.shop.MainActivity"))

        val shop = apps.getPreference(0) as COUISwitchPreference
        assertEquals("flash_auto_collectcom.example.shop", shop.key)
        assertTrue(shop.isChecked)
        shop.performClick()
        assertFalse(FlashAutoConfig.isAutoCollectEnabled("com.example.shop"))
    }

    @Test
    fun aNeverSetAppsSwitchFollowsItsRuleOnBothScreens() {
        FlashAutoConfig.setMemorySwitchEnabled(1)
        FlashAutoConfig.setMemoryBillsSwitchEnabled(1)
        SettingsScenes.install("com.example.shop")
        SettingsScenes.install("com.example.blog")
        SettingsScenes.configure(*(1..2).flatMap {
            listOf(SettingsScenes.scene("Shop", "com.example.shop", it), SettingsScenes.scene("Blog", "com.example.blog", it, false))
        }.toTypedArray())
        for ((action, keyPrefix) in listOf("AUTO_NOTES" to "flash_auto_collect", "AUTO_BILL_MEMORY" to "")) {
            val fragment = openNotes(action).second
            assertTrue(fragment.findPreference<COUISwitchPreference>(keyPrefix + "com.example.shop")!!.isChecked)
            assertFalse(fragment.findPreference<COUISwitchPreference>(keyPrefix + "com.example.blog")!!.isChecked)
        }
    }

    @Test
    fun appNotInstalledGetsAnInstallButtonThatOpensTheStore() {
        FlashAutoConfig.setMemorySwitchEnabled(1)
        SettingsScenes.configure(SettingsScenes.shop)
        val (activity, fragment) = openNotes()
        val more = fragment.findPreference<COUIPreferenceCategory>("category_collection_app_uninstalled")!!
        assertTrue(more.getPreference(0) is COUIButtonPreference)
        assertFalse(fragment.findPreference<COUIPreferenceCategory>("category_collection_app")!!.isVisible)

        find(activity.window.decorView, "Install")!!.performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals("oaps://mk/dtd?pkg=com.example.shop&atd=false&goback=1", store.dataString)
    }

    @Test
    fun configurationWithoutCollectAppsLeavesTheScreenEmpty() {
        AppContextHolder.setValue("scene_rule_update_time", 1L)
        FlashAutoConfig.setFlashAutoCollEnable(0)
        FlashAutoConfig.setMemorySwitchEnabled(1)
        SettingsScenes.configure(SettingsScenes.pay)
        val (activity, fragment) = openNotes()

        assertFalse(fragment.findPreference<COUISwitchPreference>("key_auto_memory_notes")!!.isVisible)
        assertFalse(fragment.findPreference<COUIPreferenceCategory>("category_collection_app_uninstalled")!!.isVisible)
        assertEquals(View.GONE, activity.requireViewById<View>(com.coloros.commons.R.id.loading_container).visibility)
    }
}
