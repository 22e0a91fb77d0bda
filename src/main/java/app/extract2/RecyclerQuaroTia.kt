/*
 * Asks the view-extraction service to dump a RecyclerView-style region (specific_type 1) of the
 * given activity, or of the top activity when no component is passed, and turns the returned JSON
 * text tree into an ArticleContent. The request goes through a static method found by reflection,
 * and the result arrives in the anonymous callback's onHandleAssistData. That callback parses the
 * "text" string of the nested "result" bundle and walks it depth-first with collectText. It
 * reports RET_SUCCESS on every path, even when the bundle is missing or the JSON does not parse,
 * and then the content is simply empty. Each request builds its own bundle and ArticleContent, so
 * no state is shared between calls.
 */
package app.extract2

import android.annotation.SuppressLint
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.viewextract.ViewExtractSDK
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Extract pagesections encapsulated in RecyclerView */
class RecyclerQuaroTia(context: Context) : IContentExtract(context) {
    /**
     * start extract
     *
     * @param componentName component name
     * @param extractParam extract param
     * @param callBack call back
     */
    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?,
    ) {
        LogUtil.logDebug(TAG, "componentName = $componentName")
        val webBundle = Bundle()
        webBundle.putInt(KEY_SPECIFIC_TYPE, PRIOR_RECYCLE_VIEW)
        // The method is looked up by name and invoked with a null receiver, so it must be static
        // on ViewExtractSDK. Lookup or invocation failures are not caught here and reach the
        // caller of startExtract.
        ViewExtractSDK::class.java.getMethod(
            "requestSpecificQuaroTia",
            ViewExtractSDK.OnExtractViewTreeCallback::class.java,
            Bundle::class.java,
            String::class.java,
        )
            .invoke(
                null,
                object : ViewExtractSDK.OnExtractViewTreeCallback {
                    @SuppressLint("LogNotDebug")
                    override fun onHandleAssistData(bundle: Bundle?) {
                        LogUtil.logDebug(TAG, "onHandleAssistData")
                        val articleContent = ArticleContent()
                        // A null bundle or a missing "result" bundle skips parsing. A missing or
                        // non-JSON "text" fails in the JSONObject constructor and is caught below,
                        // leaving the content empty.
                        bundle?.getBundle("result")?.let { resultBundle ->
                            val recycleViewContent = resultBundle.getString("text", "")
                            try {
                                val root = JSONObject(recycleViewContent)
                                // collect data
                                root.collectText(articleContent)
                                LogUtil.logDebug(
                                    TAG,
                                    "onHandleAssistData: extractContentBean." +
                                        "articleList.size: ${articleContent.contents.size}",
                                )
                            } catch (jsonException: JSONException) {
                                LogUtil.logDebug(
                                    TAG,
                                    "obtainArticleByExtraction error = ${jsonException.message}",
                                )
                            }
                        }
                        // Runs after every branch above, so callers always get RET_SUCCESS
                        // together with a possibly empty ArticleContent.
                        callBack?.invoke(RET_SUCCESS, articleContent)
                    }

                    override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                        LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")
                    }
                },
                webBundle,
                componentName?.className ?: OplusActivityManagerUtils.getTopActivityClassName(),
            )
    }

    /**
     * collect text to article content
     *
     * @param articleContent collect data
     */
    private fun JSONObject.collectText(articleContent: ArticleContent) {
        // Walks the tree pre-order: a node's own non-empty "text" is added first, then its
        // children are visited in key order. For example,
        // {"text":"A","items":[{"text":"B"},"x",{"text":""}]} yields contents ["A","B"], with "x"
        // skipped because it is not an object and the empty text ignored.
        if (this.has(KEY_TEXT) && this.getString(KEY_TEXT).isNotEmpty()) {
            val textString = getString(KEY_TEXT)
            articleContent.run {
                // The first collected text becomes the title only when title is non-null and
                // empty; a null title is left unchanged.
                if (title?.isEmpty() == true) {
                    title = textString
                }
                contents.add(textString)
            }
        }
        // The string under "text" itself is neither an object nor an array, so it matches no
        // branch. Inside arrays only JSONObject elements recurse, so strings, numbers and nested
        // arrays within arrays are dropped.
        this.keys().forEach { key ->
            when (val value = get(key)) {
                is JSONObject -> {
                    value.collectText(articleContent)
                }
                is JSONArray -> {
                    (0 until value.length()).forEach { position ->
                        when (val jsonObject = value.get(position)) {
                            is JSONObject -> {
                                jsonObject.collectText(articleContent)
                            }
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "RecyclerQuaroTiaHandler"
        const val KEY_SPECIFIC_TYPE = "specific_type"
        const val KEY_TEXT = "text"
        /**
         * Sent as specific_type; WebQuaroTia sends 0 on the same key.
         */
        const val PRIOR_RECYCLE_VIEW = 1
        /**
         * The only status this class reports; WebQuaroTiaCallback uses the same value for success
         * and -1 for errors.
         */
        const val RET_SUCCESS = 1
    }
}
