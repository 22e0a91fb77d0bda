package app.article

import android.content.Context
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import prisavan.config.ConfigInfoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pelvidex.ExtractCallback
import pelvidex.PelviDexManager
import pelvidex.UiExtractRuleHandler

/**
 * Bound to the first AutoPrisaVan whose activityName matches. With no match, prisaVan stays
 * null and every hook does nothing.
 */
class ArticleExtractor(activityName: String) {

    companion object {
        private const val TAG = "ArticleExtractor"
    }

    private var prisaVan: AutoPrisaVan? = null
    private var extractor: UiExtractRuleHandler? = null
    private val context: Context = BaseApplication.getAppContext()

    init {
        loadPrisaVan(activityName)
    }

    private fun initExtractor() {
        if (isExtractionEnabled()) {
            extractor = UiExtractRuleHandler(prisaVan)
        }
    }

    private fun isExtractionEnabled(): Boolean {
        // Only rule types 2 and 3 enable click-listener extraction. A null note or rule gives
        // false.
        return prisaVan?.extractionRule?.type == 2 || prisaVan?.extractionRule?.type == 3
    }

    fun onEnterActivity() {
        LogUtil.d(TAG, "onEnterPage start view click listener")
        if (prisaVan?.extractionRule?.preExtractPage == true) {
            CoroutineScope(Dispatchers.Default).launch {
                // Page extraction starts 1000 ms after entry on Dispatchers.Default. The job is
                // not kept, so onExitPage does not stop it.
                delay(1000)
                PelviDexManager.startExtract(prisaVan, context)
            }
        }
        if (isExtractionEnabled()) {
            // A new callback each entry. Its methods only log.
            extractor?.startListening(UiExtractKitRuleHandler())
        }
    }

    fun onExitPage() {
        LogUtil.d(TAG, "onExitPage stop view click listener")
        if (isExtractionEnabled()) {
            extractor?.reset()
        }
    }

    /**
     * A call that finds no match keeps the earlier prisaVan and extractor, since neither is
     * cleared here.
     */
    fun loadPrisaVan(activityName: String) {
        for (note in ConfigInfoManager.getAutoPrisaVanList(context)) {
            if (note.activityName == activityName) {
                prisaVan = note
                LogUtil.d(TAG, "local prisaVan = $prisaVan")
                break
            }
        }
        initExtractor()
    }

    class UiExtractKitRuleHandler : ExtractCallback {
        override fun onUnCollected() {
            LogUtil.d(TAG, "uiExtractKitRuleHandler onUnCollected")
        }

        override fun onCollected() {
            LogUtil.d(TAG, "uiExtractKitRuleHandler onCollected")
        }

        override fun onError(msg: String) {
            LogUtil.logErrorDetail(TAG, "uiExtractKitRuleHandler onError msg: $msg")
        }
    }
}
