package app.pickupcode

import android.content.ComponentName
import android.content.Context
import app.applet.AppletWechatExtractor
import app.launch.ObserveLog
import com.oplus.ixvitor.collect.CollectHelper

/**
 * Reads the mini program that an activity shows: its app id and the link that opens it again at
 * the same page.
 */
object PickupCodeHelper {
    private const val TAG = "PickupCodeHelper"

    suspend fun collect(context: Context, componentName: ComponentName): AppletWechatExtractor.CollectResult? =
        runCatching {
            CollectHelper.collectWithTimeout(
                AppletWechatExtractor(),
                AppletWechatExtractor.CollectInput(context, componentName.className)
            )
        }.onFailure {
            ObserveLog.error(TAG, "collect $componentName failed: ${it.message}")
        }.getOrNull()

    /** The link of the page that [componentName] shows, in the form of a task's target url. */
    suspend fun getUrl(context: Context, componentName: ComponentName): String? =
        collect(context, componentName)?.appletAppLink
}
