package payment.config

import android.content.Context
import com.coloros.commons.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.prisavan.rule.NotificationRuleConfig
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * 该类用于从资产目录加载系统通知规则配置
 *
 */
object NotificationRuleConfigLoader {
    private val gson = Gson()

    /**
     * Only JsonSyntaxException errors are caught here and turned into an empty list. Read failures never arrive as
     * exceptions, because readConfigFromAssets already maps them to "[]".
     */
    fun loadNotificationRules(context: Context): List<NotificationRuleConfig> {
        return try {
            val jsonString = readConfigFromAssets(context)
            val listType = NotificationRuleListType().type
            val result:List<NotificationRuleConfig> = gson.fromJson(jsonString, listType)
            LogUtil.logDebug(TAG, "loadNotificationRuleConfigs success, count: ${result.size}")
            result
        } catch (e: JsonSyntaxException) {
            LogUtil.logErrorDetail(TAG, "loadNotificationRuleConfigs JSON parse error: ${e.message}")
            return emptyList()
        }
    }

    /**
     * @return 配置文件的 JSON 字符串，读取失败时返回 "[]"
     */
    fun readConfigFromAssets(context: Context): String {
        // Any IOException, including a missing asset, is logged and replaced by "[]". Callers
        // never see it.
        try {
            context.assets.open("flashNote/notification_payment_config.json").use { inputStream ->
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                reader.use {
                    // Returning inside use still closes the reader and the asset stream before the
                    // text is handed back.
                    return it.readText()
                }
            }
        } catch (e: IOException) {
            LogUtil.logErrorDetail(TAG, "loadConfigFromAssets IOException: ${e.message}")
            return "[]"
        }

    }

    /**
     * TypeToken 的子类，用于获取 List<NotificationRuleConfig> 的泛型 Type
     */
    private class NotificationRuleListType : TypeToken<List<NotificationRuleConfig>>()

    private const val TAG = "AssetsNotificationRuleConfigLoader"
}
