/*
 * Finishes a WebQuaroTia request. onHandleAssistData closes the descriptor and reads the whole
 * cache file as a UTF-8 JSON array. It passes one element to SmartReadEngine.extractArticle and
 * fills title, contents and url from the result before deleting the file. Any exception along that
 * chain is caught by runCatching, logged, and the file deleted. The caller still receives
 * RET_SUCCESS with whatever ArticleContent holds, and then the engine is released. onError instead
 * reports RET_ERROR with null content.
 */
package app.extract2

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.smart.read.SmartReadEngine
import com.coloros.commons.LogUtil
import com.oplus.viewextract.ViewExtractSDK
import org.json.JSONArray
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

/** WebQuaroTiaCallback */
class WebQuaroTiaCallback(
    private val callBack: ((Int, ArticleContent?) -> Unit)?,
    private val webQuaroTia: WebQuaroTia,
    private val descriptor: ParcelFileDescriptor,
    private val file: File,
    private val componentName: ComponentName?
) : ViewExtractSDK.OnExtractViewTreeCallback {
    /**
     * report an extraction error to the callback
     *
     * @param errorCode error code
     */
    override fun onError(errorCode: Int) {
        // Reports failure with no content before delegating to the interface's default onError.
        callBack?.invoke(RET_ERROR, null)
        super.onError(errorCode)
    }

    /**
     * handle assist data
     *
     * @param bundle data from QuaroTia
     */
    override fun onHandleAssistData(bundle: Bundle?) {
        LogUtil.logDebug(TAG, "onHandleAssistData: bundle: $bundle")
        val articleContent = ArticleContent()
        kotlin.runCatching {
            // The descriptor only hands the file to the extraction side; the result is read back
            // through a new stream on the file path.
            descriptor.close()
            // If the bundle or its nested "result" bundle is null, the chain stops without reading
            // anything. An empty ArticleContent is then reported with RET_SUCCESS.
            bundle?.let { data ->
                data.getBundle(KEY_RESULT).also { LogUtil.logDebug(TAG, "onHandleAssistData: result: $it") }
            }?.let { resultBundle ->
                resultBundle.getBoolean(KEY_HTML_RESULT, false).also { result ->
                    LogUtil.logDebug(TAG, "onHandleAssistData: htmlResult: $result")
                }
                // The boolean read just above is only logged; the file is read whatever its value.
                FileInputStream(file).use {
                    val data = ByteArray(it.available())
                    it.read(data)
                    String(data, StandardCharsets.UTF_8)
                }.let { fileContent ->
                    val jsonArray = JSONArray(fileContent)
                    if (LogUtil.sInitialized) {
                        LogUtil.logDebug(
                            TAG,
                            "onHandleAssistData: jsonObject.length: ${jsonArray.length()} " +
                                "jsonObject: $jsonArray",
                        )
                    } else {
                        LogUtil.logDebug(
                            TAG,
                            "onHandleAssistData: jsonObject.length: ${jsonArray.length()}",
                        )
                    }
                    // With two or more elements, index 1 is the content and index 0 later becomes
                    // the url. With exactly one element, index 0 is the content and url stays
                    // null. An empty array throws here, and onFailure catches it.
                    val content = if (jsonArray.length() > 1) {
                        jsonArray.get(1)
                    } else {
                        jsonArray.get(0)
                    }
                    val packageName = componentName?.packageName ?: ""
                    // With no component, the package name is passed as an empty string and the
                    // class name as null. The result is nullable, and a null result leaves title
                    // and contents untouched.
                    SmartReadEngine.getInstance().extractArticle(
                        content.toString(),
                        packageName,
                        "",
                        componentName?.className,
                        true,
                    ).let { readContent ->
                        if (LogUtil.sInitialized) {
                            LogUtil.logDebug(TAG, "onHandleAssistData: {${readContent?.first}, " +
                                "${readContent?.second}}")
                        } else {
                            LogUtil.logDebug(TAG, "onHandleAssistData: contentLength: " +
                                "${readContent?.second?.length}")
                        }
                        file.delete()
                        readContent?.let { article ->
                            articleContent.title = article.first
                            // Title and body are joined with no separator, so first "T" and second
                            // "Body" give the entry "TBody".
                            articleContent.contents.add("${article.first}${article.second}")
                        }
                        // Left null for excluded packages and single-element arrays.
                        articleContent.url =
                            if (jsonArray.length() > 1 &&
                                webQuaroTia.excludedPackages
                                    .contains(packageName).not()) {
                                jsonArray.get(0).toString()
                            } else {
                                null
                            }
                    }
                }
            }
        }.onFailure { failure ->
            file.delete()
            LogUtil.logErrorDetail(TAG, "onHandleAssistData: Error: ${failure.message}")
        }

        // Reached after both the success and the failure path, so every handled result, including
        // a failed one, reports RET_SUCCESS and then releases the engine.
        callBack?.invoke(RET_SUCCESS, articleContent)
        webQuaroTia.releaseEngine()
    }

    /**
     * handle view assist structure callback
     *
     * @param assistStructure view assist structure
     */
    override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
        LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")
    }

    private companion object {
        const val KEY_RESULT = "result"
        /**
         * Both keys are "result": one names the nested bundle in the callback data, the other the
         * boolean inside that bundle.
         */
        const val KEY_HTML_RESULT = "result"
        const val TAG = "WebQuaroTia"
        const val RET_SUCCESS = 1
        const val RET_ERROR = -1
    }
}
