/*
 * Reads rule configurations bundled in the app's assets. loadRules lists the rule folder, and for
 * each entry loadRule opens the file, reads it as text and hands it to parseRule to build a
 * RuleConfig. Failures are logged and become null or an empty list instead of being thrown.
 */
package app.rule

import android.content.Context
import app.extension.jsonToBean
import app.prisavan.rule.RuleConfig
import com.coloros.commons.LogUtil

/**
 * 从assets文件夹下读取规则配置文件
 */
object AssetsRuleLoader {

    /**
     * 读取规则配置文件
     * @param context Context，用于访问assets
     * @param filePath 规则配置文件路径
     * @return 规则配置对象，如果读取失败则返回null
     */
    fun loadRule(context: Context, filePath: String): RuleConfig? {
        LogUtil.logDebug("AssetsRuleLoader", "loadRuleConfig, file path: $filePath")
        return try {
            // Both the stream and the reader are closed by use even if parsing throws, and any
            // such exception ends in the catch below as null.
            context.assets.open(filePath).use { inputStream ->
                val json = inputStream.bufferedReader().use { it.readText() }
                parseRule(json)
            }
        } catch (e: Exception) {
            LogUtil.logErrorDetail("AssetsRuleLoader", "loadRuleConfig fail. ${e.message}")
            null
        }
    }

    /**
     * 从assets文件夹下读取所有规则配置文件
     * @param context Context，用于访问assets
     * @return 规则配置对象列表，如果读取失败则返回空列表
     */
    fun loadRules(context: Context): List<RuleConfig> {
        LogUtil.logDebug("AssetsRuleLoader", "loadRuleConfigs")
        return try {
            // list returns bare file names, so the folder prefix is added back; entries whose load
            // yields null are dropped by mapNotNull, and a null listing becomes an empty list.
            context.assets.list("rule")?.mapNotNull { fileName ->
                val filePath = "rule/$fileName"
                loadRule(context, filePath)
            } ?: emptyList()
        } catch (e: Exception) {
            LogUtil.logErrorDetail("AssetsRuleLoader", "loadRuleConfigs fail. ${e.message}")
            emptyList()
        }
    }

    /**
     * 解析规则配置JSON
     * @param json 规则配置JSON字符串
     * @return 规则配置对象
     */
    fun parseRule(json: String): RuleConfig? {
        return json.jsonToBean(RuleConfig::class.java)
    }
}
