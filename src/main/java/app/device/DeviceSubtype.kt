package app.device

import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import app.accessibility.AccessibilityEventListener
import app.accessibility.PrisaVanAccessibilityManager
import app.payment.NotificationHandler
import app.prisavan.rule.RuleEngine
import app.prisavan.rule.WebViewRuleEngine
import app.prisavan.tracking.KeyLogTrack
import collect.CollectStartInfo
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationInfo
import datacollect2.DataCollectManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Switches that depend on the kind of device.
 */
enum class DeviceSubtype(private val enabled: () -> Boolean) {
    // a tablet or a fold shows several activities side by side: the rule engine reads them all
    FLAG_FIND_ALL_MATCH_ACTIVITIES({
        val context = BaseApplication.getAppContext()
        ScreenUtil.isTabletDevice(context) || ScreenUtil.isFoldDevice(context)
    });

    fun isEnabled(): Boolean = enabled()

    /**
     * The auto bill capture. A payment notification goes to the notification rules
     * ([NotificationHandler]); while a payment app's watched activity is in front (the app-switch
     * service starts and stops it), its result page (the item's target activity) is read by the
     * app's page rules (web pages by [WebViewRuleEngine], native ones by [RuleEngine]) when it
     * opens, and a bill found there is collected, after which the notification of that payment is
     * skipped.
     */
    companion object {
        private const val TAG = "DeviceSubtype"
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        private var extractSuccess = false

        @Volatile
        private var pageJob: Job? = null

        @Volatile
        private var pageListener: AccessibilityEventListener? = null

        @Volatile
        private var notificationHandler: NotificationHandler? = null

        fun addNotification(context: Context, info: NotificationInfo) {
            val handler = notificationHandler ?: NotificationHandler(context.applicationContext).also {
                notificationHandler = it
            }
            handler.start(info)
        }

        /** Whether the result page in front gave its bill. */
        fun isExtractSuccess(): Boolean = extractSuccess

        /** A notification gave no bill (no rule, no match, or its page already gave it). */
        fun onExtractFailed(context: Context) {
            LogUtil.logWarn(TAG, "notification not extracted, page extracted: $extractSuccess")
            KeyLogTrack.logMemoryFail("notification not extracted")
        }

        fun start(context: Context, activityName: String, item: AutoPrisaVan) {
            LogUtil.logDebug(TAG, "start: $activityName, result page: ${item.targetActivity}")
            val listener = object : AccessibilityEventListener {
                override fun getEventTypes() = mutableListOf(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)

                override fun onAccessibilityEvent(event: AccessibilityEvent?) {
                    if (event?.packageName?.toString() == item.packageName &&
                        event.className?.toString() == item.targetActivity
                    ) {
                        readPage(context, item)
                    }
                }
            }
            stop(context)
            extractSuccess = false
            pageListener = listener
            PrisaVanAccessibilityManager.registerEventListener(listener)
            PrisaVanAccessibilityManager.startAccessibilityService(context)
        }

        fun stop(context: Context) {
            pageListener?.let { PrisaVanAccessibilityManager.unregisterEventListener(it) }
            pageListener = null
            pageJob?.cancel()
        }

        private fun readPage(context: Context, item: AutoPrisaVan) {
            pageJob?.cancel()
            pageJob = scope.launch {
                val component = ComponentName(item.packageName, item.targetActivity)
                val data = if (item.subType == AutoPrisaVan.PAYMENT_SUBTYPE_WEB) {
                    WebViewRuleEngine.getInstance().retrieveWithTimeout(context, component)
                } else {
                    RuleEngine.instance.retrieveInfoWithTimeout(context, component)
                        .mapNotNull { (key, values) -> values.firstOrNull()?.let { key to it } }.toMap()
                }
                LogUtil.logDebug(TAG, "result page ${item.targetActivity}: $data")
                if (data.isEmpty()) return@launch
                extractSuccess = true
                DataCollectManager.getInstance().startCollect(
                    context, CollectStartInfo.createStartInfo(
                        context, TriggerType.AUTO_PAYMENT, System.currentTimeMillis(),
                        item.targetActivity, item.packageName, data
                    )
                )
            }
        }
    }
}
