package app.prisavan.rule

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import app.classify.ClassificationRules
import com.coloros.commons.LogUtil
import com.oplus.smartanalysis.util.getVersionName
import com.oplus.viewextract.ViewExtractSDK
import com.oplus.viewextract.ViewExtractSDK.OnExtractViewTreeCallback
import java.io.File
import java.io.FileInputStream
import java.util.regex.PatternSyntaxException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * WebView规则引擎
 */
class WebViewRuleEngine {
    // 当前Activity类名
    var currentClassName = ""
    val lazyExtractor by lazy { WebViewRuleConfigRepository() }


    companion object {

        @Volatile
        private var INSTANCE: WebViewRuleEngine? = null

        fun getInstance(): WebViewRuleEngine {
            // Double-checked locking on the volatile field ensures that only one instance is ever
            // created.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebViewRuleEngine().also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    /**
     * 从元素中提取文本内容
     */
    private fun extractElementText(element: Element): String {
        // 优先获取标签内的文本
        var result = ""

        // 方法1：直接获取文本内容
        val text = element.text()
        // Visible text is preferred, then aria-label, then title; an element with none of them
        // yields an empty string.
        if (text.isNotEmpty()) {
            result = text.trim()
        } else {
            // 方法2：获取属性中的可见文本
            // 检查无障碍属性 aria-label
            val ariaLabel = element.attr("aria-label")
            if (ariaLabel.isNotEmpty()) {
                result = ariaLabel.trim()
            } else {
                // 检查title属性
                val title = element.attr("title")
                if (title.isNotEmpty()) {
                    result = title.trim()
                }
            }
        }

        return result
    }

    private fun extractFieldValue(
        doc: Document,
        rule: WebViewFieldRule
    ): String {
        // Blank selectors are dropped. The first selector whose first match yields non-empty text
        // wins, and later selectors act as fallbacks.
        val selectors = rule.selectors
            .filter { it.isNotBlank() }
            .map { it.trim() }

        for (selector in selectors) {
            if (selector.isBlank()) {
                continue
            }
            val element = doc.select(selector).firstOrNull()
            if (element != null) {
                val value = extractElementText(element)
                if (value.isNotEmpty()) {
                    return value
                }
            }
        }

        // Reached when no selector matched or every match was empty.
        LogUtil.logWarn("WebViewRuleEngine", "extractFieldValue: no content found for selectors=${rule.selectors}")
        return ""
    }

    private fun extractPageId(componentName: ComponentName, callback: (Int) -> Unit) {
        LogUtil.logWarn("WebViewRuleEngine", "extractPageId")
        ViewExtractSDK.requestQuaroTiaTree(object : OnExtractViewTreeCallback {

            override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                callback(findPageId(assistStructure, componentName))
            }

            override fun onError(errorCode: Int) {
                LogUtil.logErrorDetail("WebViewRuleEngine", "extract error, code: $errorCode")
                // Extraction errors are reported as page id 0 rather than as a failure.
                callback(0)
            }
        }, Bundle(), componentName.className)
    }

    private fun findPageId(structure: AssistStructure, componentName: ComponentName): Int {
        var pageId = 0
        for (i in 0 until structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(i)
            // The first window whose title contains the activity class name is used. The result is
            // 0 when no window matches, when extras are null or when the key is missing.
            if (windowNode.title.contains(componentName.className)) {
                val rootHashcode = windowNode.rootViewNode.extras?.getInt("rootHashCode")
                pageId = rootHashcode ?: 0
                LogUtil.logWarn("WebViewRuleEngine", "page id: $pageId")
                return pageId
            }
        }
        return pageId
    }

    /**
     * 使用ViewExtractSDK提取 webView节点WebContentInfo
     * @param rule 当前规则
     * @param componentName 当前Activity
     */
    private suspend fun extractWebViewContent(
        context: Context,
        rule: WebViewPageRule,
        componentName: ComponentName
    ): File? {

        val activityClassName = componentName.className
        val bundle = Bundle()
        bundle.putInt("specific_type", 0)
        bundle.putInt("resultType", 0)
        // The method is looked up by reflection; if it is absent, getMethod throws before any file
        // is created.
        val method = ViewExtractSDK::class.java.getMethod(
            "requestSpecificQuaroTia",
            OnExtractViewTreeCallback::class.java,
            Bundle::class.java,
            String::class.java
        )

        // 当前Activity可能有多个webView，逐个尝试并返回第一个成功提取到webView的文件
        val targetClassList = rule.targetClassList?.takeIf { it.isNotEmpty() } ?: listOf("")
        for (targetClassName in targetClassList) {
            if (targetClassName.isNotEmpty()) {
                bundle.putString("specific_class", targetClassName)
            }
            // Each attempt writes to its own file in filesDir, named by the current time in
            // milliseconds.
            val htmlFile =
                File(context.applicationContext.filesDir, "${System.currentTimeMillis()}.txt")

            val descriptor: ParcelFileDescriptor =
                ParcelFileDescriptor.open(
                    htmlFile,
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
                )
            bundle.putParcelable("parcel_file_descriptor", descriptor)

            // Suspends until the SDK reports success, failure or an error; only a true result
            // keeps the file.
            val isSuccess = suspendCancellableCoroutine { cont ->
                method.invoke(
                    null,
                    object : OnExtractViewTreeCallback {
                        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                            LogUtil.logDebug("WebViewRuleEngine", "onViewAssistStructureCallBack,className：${targetClassName}")
                        }

                        override fun onHandleAssistData(data: Bundle?) {
                            LogUtil.logDebug("WebViewRuleEngine", "onHandleAssistData:className：$targetClassName, bundle: $data")
                            try {
                                descriptor.close() // 关闭文件描述符以刷盘

                                val result = data?.getBundle("result")
                                if (result != null) {
                                    LogUtil.logDebug("WebViewRuleEngine", "onHandleAssistData: result: $result")
                                    val htmlResult = result.getBoolean("result", false)
                                    val text = result.getString("text", "")
                                    val error = result.getString("error", "")
                                    LogUtil.logDebug("WebViewRuleEngine", "onHandleAssistData: htmlResult: $htmlResult,message：$text,error：$error")
                                    cont.resume(htmlResult)
                                } else {
                                    cont.resume(false)
                                }
                            } catch (e: Throwable) {
                                LogUtil.logErrorDetail("WebViewRuleEngine", "onHandleAssistData: exception: ${e.message}")
                                cont.resume(false)
                            }
                        }

                        override fun onError(errorCode: Int) {
                            LogUtil.logErrorDetail("WebViewRuleEngine", "webView extract error, code: $errorCode,className：$targetClassName")
                            runCatching {
                                descriptor.close()
                            }.onFailure { error ->
                                LogUtil.logErrorDetail("WebViewRuleEngine", "onError: cleanup failed: ${error.message}")
                            }
                            cont.resume(false)
                        }

                    },
                    bundle,
                    activityClassName
                )
                // On cancellation, such as the timeout in retrieveWithTimeout, the descriptor is
                // closed and the partial file is removed.
                cont.invokeOnCancellation {
                    LogUtil.logWarn("WebViewRuleEngine", "webView cancelled")
                    runCatching {
                        descriptor.close()
                        htmlFile.delete()
                    }.onFailure { throwable ->
                        LogUtil.logErrorDetail("WebViewRuleEngine", "invokeOnCancellation: cleanup failed: ${throwable.message}")
                    }
                }

            }

            // The first target class that succeeds ends the loop; failed attempts delete their
            // file and move on to the next class.
            if (isSuccess) {
                return htmlFile
            } else {
                htmlFile.delete()
            }
        }

        return null
    }

    /**
     * 根据正则，从原始value中提取最终的值
     * @param attribute 需要被正则的原始值
     * @param extractRegex 正则
     */
    private fun extractByRegex(attribute: String, extractRegex: String): String {
        try {
            val regex = extractRegex.toRegex()
            val matchResult = regex.find(attribute)
            if (matchResult != null) {
                // The first non-empty capture group wins, otherwise the whole match: "(\d+)元" on
                // "共12元" gives "12". With no match or an invalid pattern, the input comes back
                // unchanged.
                val result = matchResult.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
                    ?: matchResult.value
                LogUtil.logDebug("WebViewRuleEngine", "extract success, result: $result extractRegex: $extractRegex")
                return result
            } else {
                LogUtil.logDebug("WebViewRuleEngine", "extract failed")
            }
        } catch (e: PatternSyntaxException) {
            LogUtil.logErrorDetail("WebViewRuleEngine", "extract PatternSyntaxException error: ${e.message}")
        }
        return attribute
    }



    /**
     * 获取webView规则
     * @param packageName 当前APP包名
     * @param activityClassName 当前Activity
     */
    private suspend fun getWebViewRules(
        context: Context,
        packageName: String,
        activityClassName: String
    ): WebViewPageRule? {
        LogUtil.logWarn("WebViewRuleEngine", "getWebViewRules, activityName: $activityClassName")
        // If no version name is found for the package, rules are looked up as version "1.0.0".
        val versionName = getVersionName(context, packageName) ?: "1.0.0"
        val webViewRule =
            getExtractor().getWebViewPageRule(packageName, activityClassName, versionName)

        LogUtil.logWarn("WebViewRuleEngine", "found webView rule for pageRule: $webViewRule")
        return webViewRule
    }

    /**
     *根据规则，解析 html
     */
    fun parseHtml(
        htmlString: String,
        rules: List<WebViewFieldRule>
    ): HashMap<String, String> {

        // Empty HTML returns an empty map without parsing.
        if (htmlString.isEmpty()) {
            return HashMap()
        }

        val extractedData = HashMap<String, String>()
        val doc: Document = Jsoup.parse(htmlString)

        for (rule in rules) {
            // 2.1 提取字段值
            var fieldValue = extractFieldValue(doc, rule)

            // defaultValue may be null, so the elvis operator guarantees a non-null string.
            fieldValue = fieldValue.ifEmpty {
                rule.defaultValue
            } ?: "" // 防空值兜底
            // Empty values are never stored; a required field only produces a warning.
            if (fieldValue.isEmpty()) {
                if (rule.required) {
                    LogUtil.logWarn("WebViewRuleEngine", "parseHtml: required field ${rule.fieldType} not found")
                }
                continue
            }

            extractedData[rule.fieldType] = fieldValue
            LogUtil.logDebug("WebViewRuleEngine", "parseHtml: extracted ${rule.fieldType} = $fieldValue")
            val ignoreRules = rule.ignoreRules ?: ""
            // A match discards every field collected so far, including those from earlier rules,
            // and stops processing the remaining rules.
            // An empty pattern finds a match in any text, so only a given rule ignores.
            if (ignoreRules.isNotEmpty() && ignoreRules.toRegex().containsMatchIn(fieldValue)) {
                LogUtil.logWarn("WebViewRuleEngine", "parseHtml: finalValue:$fieldValue,this collection is ignored")
                extractedData.clear()
                break
            }

            // Category is only filled while it is missing or "other", so an earlier specific
            // category is never overwritten by a later rule.
            if (!rule.classificationRules.isNullOrEmpty() && (extractedData["category"].isNullOrEmpty() || extractedData["category"] == "other")) {
                extractedData["category"]  = ClassificationRules.classifyValue(fieldValue,rule.classificationRules).toString()
            }

            // The key is kept with an empty value, and the transaction-type and regex steps are
            // skipped for this field; the category set above is not undone.
            if (!rule.unExtractRule.isNullOrEmpty() && rule.unExtractRule.toRegex().containsMatchIn(fieldValue)) {
                LogUtil.logWarn("WebViewRuleEngine", "parseHtml: finalValue:$fieldValue,this values collection is ignored")
                extractedData[rule.fieldType] = ""
                continue
            }
            if (rule.fieldType == "refundPrice") {
                extractedData["refundPrice"]  = fieldValue.replace(Regex("[^0-9.]"), "")
            }

            // The sign is checked on the raw text here, before the price is stripped of everything
            // but digits and dots further down.
            if ((rule.fieldType == "paymentMethod")
                || ((rule.fieldType == "price") && fieldValue.startsWith("-"))) {
                extractedData["transactionType"] = "expenses"


            } else if ((rule.fieldType == "refundMethod")
                || ((rule.fieldType == "price") && fieldValue.startsWith("+"))) {
                extractedData["transactionType"] = "income"
            } else {
                rule.transactionTypeRules?.takeIf { it.isNotEmpty() }
                    ?.firstOrNull { it.pattern.toRegex().containsMatchIn(fieldValue) }
                    ?.let {
                        extractedData["transactionType"] = it.transactionType
                    }
            }
            // A refund method is also stored as the payment method, after it has already marked
            // the transaction as income.
            if (rule.fieldType == "refundMethod") {
                extractedData["paymentMethod"] = fieldValue
            }
            if (rule.fieldType == "price") {
                // Everything except digits and dots is removed, so "-¥12.50" becomes "12.50" and
                // the sign survives only in transactionType.
                extractedData["price"] = fieldValue.replace(Regex("[^0-9.]"), "")
            }

            // 3. 提取 规则（仅text）
            rule.extractRegex?.takeIf { it.isNotEmpty() }?.also { extractRegex ->
                val finalValue = extractByRegex(fieldValue, extractRegex)
                extractedData[rule.fieldType] = finalValue
            }

        }

        LogUtil.logDebug("WebViewRuleEngine", "parseHtml final result: $extractedData")
        return extractedData
    }

    /**
     *带超时获取
     */
    suspend fun retrieveWithTimeout(
        context: Context,
        componentName: ComponentName,
        timeoutMillis: Long = 5000L
    ): Map<String, String> = withContext(Dispatchers.IO) {
        try {
            // On timeout an empty map is returned instead of throwing; other exceptions still
            // reach the caller.
            withTimeout(timeoutMillis) {
                suspendCancellableCoroutine { cont ->
                    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                    scope.launch {
                        LogUtil.logErrorDetail("WebViewRuleEngine", "webView retrieveInfo start")
                        try {
                            retrieveInfo(context, componentName) {
                                cont.resume(it)
                            }
                        } catch (e: Throwable) {
                            LogUtil.logErrorDetail("WebViewRuleEngine", "webView retrieveInfo error: ${e.message}")
                            if (cont.isActive) {
                                cont.resume(emptyMap<String, String>())
                            }
                        }
                    }

                    cont.invokeOnCancellation {
                        LogUtil.logWarn("WebViewRuleEngine", "webView cancelled, canceling scope")
                        scope.cancel()
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.logErrorDetail("WebViewRuleEngine", "webView retrieveInfo timeout")
            emptyMap() // 超时返回空数据
        }
    }

    /**
     * 真正的提取方法
     * <p>
     * @param componentName 当前Activity
     * @param callback 获取 webView 信息
     */
    private suspend fun retrieveInfo(
        context: Context,
        componentName: ComponentName,
        callback: (Map<String, String>) -> Unit
    ) {

        val packageName = componentName.packageName
        val activityClassName = componentName.className
        val webViewRule = getWebViewRules(context, packageName, activityClassName)
        // Updated even when no rule is found below.
        currentClassName = componentName.className
        if (webViewRule == null || webViewRule.fieldRules.isNullOrEmpty()) {
            LogUtil.logWarn("WebViewRuleEngine", "found no webView rule")
            callback(emptyMap())
            return
        }

        LogUtil.logWarn("WebViewRuleEngine", "webQuaroTiaSDK requestSpecificQuaroTia")
        val htmlFile = extractWebViewContent(context, webViewRule, componentName)
        if (htmlFile == null) {
            LogUtil.logWarn("WebViewRuleEngine", "found htmlFile is empty")
            callback(emptyMap())
            return
        }

        var extractedData = HashMap<String, String>()

        try {
            FileInputStream(htmlFile).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                val content = String(buffer) // JSON 格式字符串json

                // 解析 json
                // jsonObject : 多个 WebContentInfo 对象数组
                val jsonObject = JSONArray(content)
                LogUtil.logDebug("WebViewRuleEngine", "onHandleAssistData: jsonObject.length: ${jsonObject.length()}")
                if (LogUtil.isDebuggable) {
                    LogUtil.logDebug("WebViewRuleEngine", "onHandleAssistData: jsonObject: $jsonObject")
                }

                // 3. 根据规则解析 html
                extractPageId(componentName) { pageId ->
                    val htmlContentObj = if (jsonObject.length() > 1) {
                        jsonObject.get(1)
                    } else {
                        jsonObject.get(0)
                    }

                    val fieldRules = webViewRule.fieldRules
                    extractedData = parseHtml(htmlContentObj.toString(), fieldRules)
                    // pageId is added only when some field was extracted, so an empty result stays
                    // empty.
                    if (extractedData.isNotEmpty()) {
                        extractedData["pageId"] = pageId.toString()
                    }
                    callback(extractedData)
                }
            }

        } catch (e: Throwable) {
            LogUtil.logErrorDetail("WebViewRuleEngine", "onHandleAssistData: Error: ${e.message}")
            callback(extractedData)
        }
        // 删除文件
        htmlFile.delete()

    }

    private fun getExtractor(): WebViewRuleConfigRepository {
        return lazyExtractor
    }
}
