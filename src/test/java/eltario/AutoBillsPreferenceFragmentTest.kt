package eltario

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.prisavan.FlashAutoConfig
import com.coui.appcompat.preference.COUISwitchPreference
import com.oplus.gleanerservice.prisavan.business.settings.AutoNotesPreferenceActivity
import eltario.SettingsScenes.OtherApp
import eltario.SettingsScenes.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AutoBillsPreferenceFragmentTest {

    @Before
    fun payIsConfiguredAndInstalled() {
        SettingsScenes.configure(SettingsScenes.pay)
        SettingsScenes.install("com.example.pay")
    }

    private fun openBills(): Pair<Activity, AutoBillsPreferenceFragment> {
        val activity = Robolectric.buildActivity(
            AutoNotesPreferenceActivity::class.java,
            Intent("com.oplus.gleanerservice.action.AUTO_BILL_MEMORY")
        ).setup().get()
        val loading = activity.requireViewById<View>(com.coloros.commons.R.id.loading_container)
        waitUntil { loading.visibility == View.GONE }
        return activity to activity.supportFragmentManager
            .findFragmentById(com.coloros.commons.R.id.main_content) as AutoBillsPreferenceFragment
    }

    private fun guidePages(activity: Activity) =
        activity.requireViewById<ViewGroup>(com.oplus.gleanerservice.prisavan.R.id.indicator).childCount

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        waitUntil()
    }

    private fun dialogTexts() = mutableListOf<String>().also { texts ->
        fun walk(view: View) {
            if (view is TextView) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    private fun registeredRules() =
        OtherApp.calls.lastOrNull { it.first == "registerNotificationListener" }?.second?.getString("rules")

    @Test
    fun withoutNotificationSupportTheGuideDialogTurnsAutoBillOn() {
        val (activity, fragment) = openBills()
        assertEquals("Auto bill", activity.title)
        val main = fragment.findPreference<COUISwitchPreference>("key_auto_bill_memory_notes")!!
        val pay = fragment.findPreference<COUISwitchPreference>("com.example.pay")!!
        assertTrue(main.isVisible)
        assertFalse(pay.isChecked)
        assertEquals(2, guidePages(activity))

        main.performClick()
        waitUntil()
        assertFalse(main.isChecked)
        assertTrue(dialogTexts().contains("Some apps"))
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        assertTrue(main.isChecked)
        assertTrue(FlashAutoConfig.isMemoryBillsSwitchEnabled())
        assertTrue(pay.isChecked)
    }

    @Test
    fun withNotificationSupportTheSwitchAsksAuthorizationNoticeAndListenerAccess() {
        SettingsScenes.install("com.oplus.deepthinker", "support_bills_notification_listener")
        SettingsScenes.install("com.oplus.aimemory", "support_auto_bills_notification_listener")
        OtherApp.calls.clear()
        OtherApp.listening = false
        Robolectric.setupContentProvider(OtherApp::class.java, "com.oplus.deepthinker.provider.NotificationRegistrationProvider")
        val (activity, fragment) = openBills()
        val main = fragment.findPreference<COUISwitchPreference>("key_auto_bill_memory_notes")!!
        assertEquals(3, guidePages(activity))

        main.performClick()
        waitUntil()
        assertEquals(listOf("Off", "Off"), dialogTexts().filter { it == "On" || it == "Off" })
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialogTexts().contains("User notice"))
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        val listenerSettings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, listenerSettings.intent.action)
        assertFalse(main.isChecked)
        OtherApp.listening = true
        shadowOf(activity).receiveResult(listenerSettings.intent, Activity.RESULT_OK, null)
        waitUntil { registeredRules() != null }

        assertTrue(main.isChecked)
        assertTrue(FlashAutoConfig.isMemoryBillsSwitchEnabled())
        val rules = registeredRules()!!
        assertTrue(rules, rules.contains("com.example.pay") && rules.contains("paid|received"))

        fragment.findPreference<COUISwitchPreference>("com.example.pay")!!.performClick()
        waitUntil { registeredRules() == "[]" }
        assertFalse(FlashAutoConfig.isEltaRioEnabled("com.example.pay"))
        assertEquals("[]", registeredRules())
    }
}
