package collect

import android.content.Context
import app.article.ArticleExtractor
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan.ExtractionRule
import pelvidex.UiExtractRuleHandler
import prisavan.config.ConfigInfoManager

/**
 * The article pages under auto-collect: PrisaVanAppSwitchService starts one when a watched article
 * activity (appType 1) opens, and stops it when the user leaves it. Each page gets an
 * ArticleExtractor, which reads the page ahead and watches its star view (rule types 2 and 3); a
 * rule of the default type (1) has its star view watched through accessibility alone.
 */
object PaymentCollector {
    private val extractors = HashMap<String, ArticleExtractor>()
    private val accessibilityWatches = HashMap<String, UiExtractRuleHandler>()

    fun start(context: Context, activityName: String) {
        stop(context, activityName)
        val extractor = ArticleExtractor(activityName)
        synchronized(extractors) { extractors[activityName] = extractor }
        extractor.onEnterActivity()
        val item = ConfigInfoManager.getAutoPrisaVanList(context).firstOrNull { it.activityName == activityName }
        if (item?.extractionRule?.type == ExtractionRule.EXTRACTION_RULE_TYPE_ACCESSIBILITY) {
            val watch = UiExtractRuleHandler(item)
            synchronized(extractors) { accessibilityWatches[activityName] = watch }
            watch.startListening(ArticleExtractor.UiExtractKitRuleHandler())
        }
    }

    fun stop(context: Context, activityName: String) {
        synchronized(extractors) { accessibilityWatches.remove(activityName) }?.reset()
        synchronized(extractors) { extractors.remove(activityName) }?.onExitPage()
    }
}
