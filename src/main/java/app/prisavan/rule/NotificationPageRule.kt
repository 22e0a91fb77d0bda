package app.prisavan.rule

import com.google.gson.annotations.SerializedName

/**
 * 通知规则
 * @param appVersions List<String> 可获取到规则的APP版本
 * @param precondition String? 前提条件
 * @param income String? 收入关键字
 * @param expense String? 支出关键字
 * @param delayWait Long? 延迟等待时间
 * @param whitelist List<String>? 白名单
 * @param rulePrice String 规则价格
 * @param rules List<Map<String, List<String>>> 数据规则
 * @param appCategoryRule AppCategoryRule APP通用 分类规则
 * @param contentCategoryRules List<ContentCategoryRule>? 详细分类规则
 */
data class NotificationPageRule(
    @SerializedName("appVersions") val appVersions: List<String>,
    @SerializedName("precondition") val precondition: String?,
    @SerializedName("income") val income: String?,
    @SerializedName("expense") val expense: String?,
    @SerializedName("delayWait") val delayWait: Long?,
    @SerializedName("whitelist") val whitelist: List<String>?,
    @SerializedName("rulePrice") val rulePrice: String,
    @SerializedName("rules") val rules: List<Map<String, List<String>>>,
    @SerializedName("appCategoryRule") val appCategoryRule: AppCategoryRule,
    @SerializedName("contentCategoryRules") val contentCategoryRules: List<ContentCategoryRule>?
)
