package com.oplus.gleanerservice.prisavan.privacy

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import launcher.RenderingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class PrivacyTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver

    private fun openPrivacyPage(): PersonalPrivacyActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://com.oplus.gleanerservice")).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(PersonalPrivacyActivity::class.java.name, info.name)
        return Robolectric.buildActivity(PersonalPrivacyActivity::class.java, intent).setup().get()
    }

    private fun download(activity: PersonalPrivacyActivity, content: String) {
        val webView = activity.findViewById<WebView>(com.oplus.gleanerservice.prisavan.R.id.web_content)!!
        assertEquals("file:///android_asset/html/privacy_en_US.html", shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface("android_native") as PersonalPrivacyActivity.JsBridge
        bridge.download(content)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun privacyPageDownloadSavesToTheFileTheUserPicks() {
        // The public Documents folder can't be made (a file stands in its place): the user picks the file.
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.newFile("blocked").toPath().resolve("x"))
        val activity = openPrivacyPage()
        download(activity, "Policy\\nsecond line\"")

        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(255, picker.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val picked = folder.newFile("picked.txt")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("Policy\nsecond line", picked.readText())
    }

    @Test
    fun privacyPageDownloadWritesIntoDocuments() {
        val documents = folder.newFolder("public").toPath()
        ShadowEnvironment.setExternalStoragePublicDirectory(documents)
        val activity = openPrivacyPage()
        download(activity, "Policy text")

        val saved = File(documents.toFile(), "Documents").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".txt"))
        assertEquals("Policy text", saved.readText())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun privacyPageFollowsTheLocale() {
        val webView = openPrivacyPage().findViewById<WebView>(com.oplus.gleanerservice.prisavan.R.id.web_content)!!
        assertEquals("file:///android_asset/html/privacy_zh_TW.html", shadowOf(webView).lastLoadedUrl)
    }

    private fun consentDialog(): AlertDialog {
        Robolectric.buildActivity(PrivacyDialogActivity::class.java).setup()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun consentAllowTurnsTheSwitchAndTheFeatureOn() {
        val dialog = consentDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Settings.Secure.getInt(resolver, "briretec_service_switch_key", -1))
        assertEquals(1, Settings.System.getInt(resolver, "flash_memory_switch_enable", 0))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun consentRejectLeavesThemOff() {
        val dialog = consentDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, Settings.Secure.getInt(resolver, "briretec_service_switch_key", -1))
        assertEquals(0, Settings.System.getInt(resolver, "flash_memory_switch_enable", 0))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun strengthenStatementLinkOpensThePrivacyPage() {
        val activity = Robolectric.buildActivity(BriretecStrengthenActivity::class.java).setup().get()
        val view = activity.findViewById<TextView>(com.oplus.gleanerservice.prisavan.R.id.content_text)!!
        val text = view.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(activity.getString(com.oplus.gleanerservice.prisavan.R.string.privacy_link),
            text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        link.onClick(view)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PersonalPrivacyActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.parse("app://com.oplus.gleanerservice"), started.data)
        // setup isn't complete on a fresh device: the page is opened as from the boot wizard
        assertTrue(started.getBooleanExtra("from_boot_wizard", false))
    }

    @Test
    fun switchesProviderReportsAndFlipsTheSwitch() {
        val authority = "com.oplus.gleanerservice.strengthen"
        Robolectric.setupContentProvider(BriretecStrengthenProvider::class.java, authority)
        val uri = Uri.parse("content://$authority")
        val key = "strengthen_service_key_briretec"
        Settings.System.putInt(resolver, "flash_memory_switch_enable", 1)

        // unset reads as on
        assertTrue(resolver.call(uri, "isChecked", key, null)!!.getBoolean("checked"))
        val off = resolver.call(uri, "onCheckedChanged", key, android.os.Bundle().apply { putBoolean("checked", false) })!!
        assertTrue(off.getBoolean("result"))
        assertFalse(resolver.call(uri, "isChecked", key, null)!!.getBoolean("checked"))
        // turning the switch off turns the feature off
        assertEquals(0, Settings.System.getInt(resolver, "flash_memory_switch_enable", -1))

        resolver.call(uri, "onCheckedChanged", key, android.os.Bundle().apply { putBoolean("checked", true) })
        assertTrue(resolver.call(uri, "isChecked", key, null)!!.getBoolean("checked"))
        assertEquals(0, Settings.System.getInt(resolver, "flash_memory_switch_enable", -1))
    }
}
