package payment.config

import android.content.Context
import com.coloros.commons.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.prisavan.rule.WebViewRuleConfig
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * 该类用于从资产目录加载网页规则配置
 *
 */
object WebViewRuleConfigLoader {
    private val gson = Gson()

    /**
     * Only JsonSyntaxException errors are caught here and give an empty list. IOExceptions are already turned into
     * "[]" by readConfigFromAssets, so they never reach this catch.
     */
    fun loadWebViewRules(context: Context): List<WebViewRuleConfig> {
        return try {
            val jsonString = readConfigFromAssets(context)
            val listType = WebViewRuleListType().type
            val result:List<WebViewRuleConfig> = gson.fromJson(jsonString, listType)
            LogUtil.logDebug(TAG, "loadWebViewRuleConfigs success, count: ${result.size}")
            result
        } catch (e: JsonSyntaxException) {
            LogUtil.logErrorDetail(TAG, "loadWebViewRuleConfigs JSON parse error: ${e.message}")
            return emptyList()
        }
    }

    /**
     * @return 配置文件的 JSON 字符串，读取失败时返回 "[]"
     */
    fun readConfigFromAssets(context: Context): String {
        // A missing or unreadable asset is logged and replaced by "[]" instead of throwing.
        try {
            context.assets.open("flashNote/webview_payment_config.json").use { inputStream ->
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                reader.use {
                    // Both use blocks close the reader and stream on this early return.
                    return it.readText()
                }
            }
        } catch (e: IOException) {
            LogUtil.logErrorDetail(TAG, "loadConfigFromAssets IOException: ${e.message}")
            return "[]"
        }

    }

    /**
     * TypeToken 的子类，用于获取 List<WebViewRuleConfig> 的泛型 Type
     */
    private class WebViewRuleListType : TypeToken<List<WebViewRuleConfig>>()

    private const val TAG = "AssetsWebViewRuleConfigLoader"
}
