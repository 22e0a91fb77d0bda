package collect

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import app.accessibility.AccessibilityEventListener
import app.accessibility.PrisaVanAccessibilityManager
import com.coloros.commons.LogUtil
import com.coloros.commons.ThreadUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan.ExtractionRule.TargetViewAndVersions
import com.oplus.smartanalysis.util.getVersionName
import datacollect2.DataCollectManager
import prisavan.config.ConfigInfoManager

/**
 * The auto collection of articles, which the app-switch service starts when a watched activity of
 * an auto-collect app (appType 1) comes to the front and stops when it leaves: while it runs, a
 * click on the app's star button (the target view of the app's extraction rule) collects the page
 * in front. The clicks come from the app's accessibility service, which is switched on here and
 * switches itself off once nobody listens.
 */
object PaymentCollector {
    private const val TAG = "PaymentCollector"

    private val listeners = mutableMapOf<String, StarListener>()

    fun start(context: Context, activityName: String) {
        val item = ConfigInfoManager.getAutoPrisaVanList(context).firstOrNull { it.activityName == activityName }
        val version = item?.let { getVersionName(context, it.packageName) }
        // the target views of the installed version, else those of any version
        val views = item?.extractionRule?.targetView.orEmpty().let { all ->
            all.filter { version in it.supportVersion.orEmpty() }.ifEmpty { all }
        }
        if (item == null || views.isEmpty()) {
            LogUtil.logWarn(TAG, "start: no star view for $activityName")
            return
        }
        LogUtil.logDebug(TAG, "start: $activityName")
        val listener = StarListener(context, item, activityName, views)
        synchronized(listeners) {
            listeners.put(activityName, listener)?.let { PrisaVanAccessibilityManager.unregisterEventListener(it) }
        }
        PrisaVanAccessibilityManager.registerEventListener(listener)
        PrisaVanAccessibilityManager.startAccessibilityService(context)
    }

    fun stop(context: Context, activityName: String) {
        LogUtil.logDebug(TAG, "stop: $activityName")
        synchronized(listeners) { listeners.remove(activityName) }?.let {
            PrisaVanAccessibilityManager.unregisterEventListener(it)
        }
    }

    private class StarListener(
        private val context: Context,
        private val item: AutoPrisaVan,
        private val activityName: String,
        private val views: List<TargetViewAndVersions>
    ) : AccessibilityEventListener {

        override fun getEventTypes() = mutableListOf(AccessibilityEvent.TYPE_VIEW_CLICKED)

        override fun onAccessibilityEvent(event: AccessibilityEvent?) {
            if (event == null || event.packageName?.toString() != item.packageName) return
            val view = views.firstOrNull { it.matches(event) } ?: return
            val text = (event.text.joinToString("") + (event.contentDescription ?: "")).trim()
            // a click on a starred button takes the star away: nothing is collected
            if (view.starTextPattern.orEmpty().any { it.textSelected.isNotEmpty() && it.textSelected == text }) {
                LogUtil.logDebug(TAG, "unstarred on $activityName")
                return
            }
            LogUtil.logDebug(TAG, "starred on $activityName, collect")
            ThreadUtil.runDelayed(view.starDelay) {
                DataCollectManager.getInstance().startCollect(
                    context, CollectStartInfo.createStartInfo(
                        context, TriggerType.AUTO_COLLECT, System.currentTimeMillis(), activityName,
                        item.packageName, emptyMap()
                    )
                )
            }
        }

        /** Every criterion the rule gives must hold: the view's id, class, description and text. */
        private fun TargetViewAndVersions.matches(event: AccessibilityEvent): Boolean {
            val id = event.source?.viewIdResourceName
            val text = event.text.joinToString("")
            return (viewId.isNullOrEmpty() || id == viewId) &&
                (viewShortName.isNullOrEmpty() || id?.substringAfterLast('/') == viewShortName) &&
                (viewClassName.isNullOrEmpty() || event.className?.toString() == viewClassName) &&
                (contentDescription.isNullOrEmpty() || event.contentDescription?.toString() == contentDescription) &&
                (textMatchRule.isNullOrEmpty() || Regex(textMatchRule!!).containsMatchIn(text + (event.contentDescription ?: "")))
        }
    }
}
