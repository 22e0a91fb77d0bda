/*
 * Extracts article content by trying WebQuaroTia first and, when its result has an empty contents
 * list, running NativeExtractSpecial with the same component and parameters instead. The inner
 * status codes are ignored, and the caller gets 1 with whichever content came back.
 */
package app.extract2

import android.content.ComponentName
import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract

/**
 *  先用WebView提取，结果为空时改用原生提取
 */
class HybridContentExtract constructor(context: Context) : IContentExtract(context) {

    override fun startExtract(
        componentName: ComponentName?,
        param: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?
    ) {
        LogUtil.logDebug(TAG, "startExtract, componentName = $componentName")
        LogUtil.logDebug(TAG, "startExtract, param:$param")
        try {
            WebQuaroTia(context).startExtract(componentName, param) { _, content ->
                if (content?.contents?.size == 0) {
                    LogUtil.logDebug(TAG, "WebQuaroTia result is null")
                    NativeExtractSpecial(context).startExtract(componentName, param) { _, content ->
                        callBack?.invoke(1, content)
                    }
                } else {
                    callBack?.invoke(1, content)
                }
            }
        } catch (e: Throwable) {
            // Only a Throwable raised synchronously while starting extraction reaches here; the
            // caller gets -1 and an empty ArticleContent.
            callBack?.invoke(-1, ArticleContent())
        }
    }

    companion object {
        private const val TAG = "HybridExtractSpecial"
    }

}
