package collect

import android.content.Context
import app.article.ArticleExtractor

/**
 * The article pages under auto-collect: PrisaVanAppSwitchService starts one when a watched article
 * activity (appType 1) opens, and stops it when the user leaves it. Each page gets an
 * ArticleExtractor, which reads the page ahead and watches its star view.
 */
object PaymentCollector {
    private val extractors = HashMap<String, ArticleExtractor>()

    fun start(context: Context, activityName: String) {
        val extractor = ArticleExtractor(activityName)
        synchronized(extractors) { extractors.put(activityName, extractor) }?.onExitPage()
        extractor.onEnterActivity()
    }

    fun stop(context: Context, activityName: String) {
        synchronized(extractors) { extractors.remove(activityName) }?.onExitPage()
    }
}
