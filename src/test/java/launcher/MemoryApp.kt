package launcher

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.oplus.aimemory.MemoryStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The device's part for collecting into memory: the memory app (its package, with its privacy
 * switch on unless a start set it, and the stand-in of its store provider) and a page in front to
 * collect.
 */
object MemoryApp {

    /** [continuous]: the memory app lets a new collection continue the last memory. */
    fun install(app: Application, continuous: Boolean = false) {
        // the meta-data that a start gave the package (package:com.oplus.aimemory/KEY=VALUE) stays
        val given = runCatching { app.packageManager.getApplicationInfo(PACKAGE, PackageManager.GET_META_DATA).metaData }.getOrNull()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = if (continuous) (given ?: Bundle()).apply { putInt("supportContinuous", 1) } else given
            }
        })
        if (Settings.System.getString(app.contentResolver, "ai_memory_privacy_enable") == null) {
            Settings.System.putInt(app.contentResolver, "ai_memory_privacy_enable", 1)
        }
        Robolectric.setupContentProvider(MemoryStoreProvider::class.java, MemoryStoreProvider.AUTHORITY)
    }

    /** Shows a page with these lines of text, as [component] ("package/class") if given. */
    fun showPage(lines: List<String>, component: String? = null): Activity = show(component) { context ->
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            lines.forEach { line -> addView(TextView(context).apply { text = line }) }
        }
    }

    /** Shows a page that holds a WebView loading [file], as [component] if given, at [url] if given. */
    fun showHtml(file: File, component: String? = null, url: String? = null): Activity = show(component) { context ->
        WebView(context).apply {
            if (url == null) loadUrl(Uri.fromFile(file).toString())
            else loadDataWithBaseURL(url, file.readText(), "text/html", "utf-8", null)
        }
    }

    private fun show(component: String?, content: (Activity) -> View): Activity {
        val intent = component?.let { Intent().setComponent(ComponentName.unflattenFromString(it)) }
        val controller = if (intent != null) Robolectric.buildActivity(Activity::class.java, intent)
        else Robolectric.buildActivity(Activity::class.java)
        return controller.setup().get().apply { setContentView(content(this)) }
    }

    const val PACKAGE = "com.oplus.aimemory"
}
