package eltario

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.prisavan.FlashAutoConfig
import com.coui.appcompat.preference.COUISwitchPreference
import com.oplus.gleanerservice.prisavan.business.settings.AutoNotesPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoBillsPreferenceFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun payIsConfigured() = SettingsScenes.configure(SettingsScenes.pay)

    private fun guidePages(activity: Activity) =
        activity.requireViewById<android.view.ViewGroup>(com.oplus.gleanerservice.prisavan.R.id.indicator).childCount

    /** The deep thinker's registration provider: the listener's state and the rules it was sent. */
    class DeepThinker : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
            calls += method to extras?.getString("rules")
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
            val calls = mutableListOf<Pair<String, String?>>()
        }
    }

    private fun install(pkg: String, flag: String? = null) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                metaData = Bundle().apply { flag?.let { putBoolean(it, true) } }
            }
        })
    }

    /** Runs the main looper, where the loads on IO threads post, until [done] (at most some 10 s). */
    private fun waitUntil(done: () -> Boolean = { true }) {
        var rounds = 0
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            Thread.sleep(20)
        } while (!done() && ++rounds < 500)
    }

    private fun registeredRules() = DeepThinker.calls.lastOrNull { it.first == "registerNotificationListener" }?.second

    private fun openBills(): Pair<Activity, AutoBillsPreferenceFragment> {
        val activity = Robolectric.buildActivity(
            AutoNotesPreferenceActivity::class.java,
            Intent("com.oplus.gleanerservice.action.AUTO_BILL_MEMORY")
        ).setup().get()
        waitUntil { activity.requireViewById<android.view.View>(com.coloros.commons.R.id.loading_container).visibility == android.view.View.GONE }
        val fragment = (activity as AutoNotesPreferenceActivity).supportFragmentManager
            .findFragmentById(com.coloros.commons.R.id.main_content) as AutoBillsPreferenceFragment
        return activity to fragment
    }

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        waitUntil()
    }

    private fun dialogTexts() = mutableListOf<String>().also { texts ->
        fun walk(view: android.view.View) {
            if (view is android.widget.TextView) texts += view.text.toString()
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun withoutNotificationSupportTheGuideDialogTurnsAutoBillOn() {
        install("com.example.pay")
        val (activity, fragment) = openBills()
        assertEquals("Auto bill", activity.title)
        val main = fragment.findPreference<COUISwitchPreference>("key_auto_bill_memory_notes")!!
        val app = fragment.findPreference<COUISwitchPreference>("com.example.pay")!!
        assertTrue(main.isVisible)
        assertFalse(app.isChecked)
        assertEquals(2, guidePages(activity))

        main.performClick()
        waitUntil()
        assertFalse(main.isChecked)
        assertTrue(dialogTexts().contains("Some apps"))
        clickDialog(AlertDialog.BUTTON_POSITIVE)

        assertTrue(main.isChecked)
        assertTrue(FlashAutoConfig.isMemoryBillsSwitchEnabled())
        assertTrue(app.isChecked)
    }

    @Test
    fun withNotificationSupportTheSwitchAsksAuthorizationNoticeAndListenerAccess() {
        install("com.example.pay")
        install("com.oplus.deepthinker", "support_bills_notification_listener")
        install("com.oplus.aimemory", "support_auto_bills_notification_listener")
        DeepThinker.calls.clear()
        Robolectric.setupContentProvider(DeepThinker::class.java, "com.oplus.deepthinker.provider.NotificationRegistrationProvider")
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
        DeepThinker.listening = true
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
