/*
 * Holds one web view rule configuration as Gson maps it from JSON, identified by package, activity
 * and version strings.
 */
package app.prisavan.rule

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * The JSON key pageRule fills pageRules through a custom list deserializer.
 */
data class WebViewRuleConfig(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("activityName") val activityName: String,
    @SerializedName("configVersion") val configVersion: String,
    @SerializedName("updateTime") val updateTime: String,
    @SerializedName("pageRule")
    @JsonAdapter(WebViewPageRuleListDeserializer::class)
    val pageRules: List<WebViewPageRule>,
    @SerializedName("createTime") val createTime: String,
)
