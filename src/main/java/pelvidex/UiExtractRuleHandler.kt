package pelvidex

import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import app.accessibility.AccessibilityEventListener
import app.accessibility.PrisaVanAccessibilityManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.business.service.DataCollectService
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan.ExtractionRule.TargetViewAndVersions
import prisavan.version.VersionMatchUtils

/**
 * Watches the clicks on the star (favourite) view that [prisaVan]'s extraction rule names, for the
 * installed version of its app, through the app's accessibility service. A click that leaves the
 * view in its starred text collects the page (trigger AUTO_COLLECT); the callback hears of each
 * click's outcome.
 */
class UiExtractRuleHandler(private val prisaVan: AutoPrisaVan?) : AccessibilityEventListener {

    private val context: Context = BaseApplication.getAppContext()
    private var callback: ExtractCallback? = null
    private var targetView: TargetViewAndVersions? = null

    fun startListening(callback: ExtractCallback) {
        val note = prisaVan ?: return callback.onError("no rule")
        // A target that names no version (Gson leaves the list null) is for every version.
        val (forEvery, versioned) = note.extractionRule?.targetView.orEmpty()
            .partition { (it.supportVersion as List<String>?).isNullOrEmpty() }
        targetView = VersionMatchUtils.selectTargetView(VersionMatchUtils.getAppVersionName(context, note.packageName), versioned)
            ?: forEvery.firstOrNull()
        if (targetView == null) {
            callback.onError("no target view for this version of ${note.packageName}")
            return
        }
        this.callback = callback
        PrisaVanAccessibilityManager.registerEventListener(this)
        PrisaVanAccessibilityManager.startAccessibilityService(context)
    }

    fun reset() {
        callback = null
        targetView = null
        PrisaVanAccessibilityManager.unregisterEventListener(this)
    }

    override fun getEventTypes(): MutableList<Int> = mutableListOf(AccessibilityEvent.TYPE_VIEW_CLICKED)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val target = targetView ?: return
        if (event == null || !isTarget(event, target)) return
        // The event is sent after the click listener ran, so its texts are the new state.
        val value = if (target.textType == TargetViewAndVersions.TARGET_VIEW_TEXT_TYPE_TEXT) {
            event.text.joinToString("")
        } else {
            event.contentDescription?.toString()
        }
        val patterns = target.starTextPattern.orEmpty()
        // A button may show (and report) its text in capitals.
        LogUtil.logDebug(TAG, "target clicked, state: $value")
        when {
            patterns.any { it.textSelected.equals(value, ignoreCase = true) } -> {
                callback?.onCollected()
                context.startService(
                    Intent(context, DataCollectService::class.java)
                        .putExtra("triggerType", TriggerType.AUTO_COLLECT.value)
                )
            }
            patterns.any { it.textUnSelected.equals(value, ignoreCase = true) } -> callback?.onUnCollected()
            else -> callback?.onError("unknown star state: $value")
        }
    }

    /**
     * A click is on the target when what the rule names of it (id, class, the description where the
     * state is read from the text, a text pattern) matches, the id only where the service reports ids.
     */
    private fun isTarget(event: AccessibilityEvent, target: TargetViewAndVersions): Boolean {
        val idName = event.source?.viewIdResourceName
        val checks = listOfNotNull(
            target.viewId?.takeIf { it.isNotEmpty() && idName != null }
                ?.let { idName == it || idName?.substringAfter(":id/") == it },
            target.viewClassName?.takeIf { it.isNotEmpty() }?.let { it == event.className?.toString() },
            target.contentDescription
                ?.takeIf { it.isNotEmpty() && target.textType == TargetViewAndVersions.TARGET_VIEW_TEXT_TYPE_TEXT }
                ?.let { it == event.contentDescription?.toString() },
            target.textMatchRule?.takeIf { it.isNotEmpty() }
                ?.let { Regex(it).containsMatchIn(event.text.joinToString("") + (event.contentDescription ?: "")) }
        )
        return checks.isNotEmpty() && checks.all { it }
    }

    companion object {
        private const val TAG = "UiExtractRuleHandler"
    }
}
