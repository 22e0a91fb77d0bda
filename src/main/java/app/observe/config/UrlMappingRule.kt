package app.observe.config

import com.google.gson.annotations.SerializedName

/**
 * 链接映射规则
 */
data class UrlMappingRule(
    @SerializedName("label")
    var label: String = "",
    @SerializedName("targetAppId")
    var targetAppId: String = "",
    @SerializedName("urlMappings")
    var urlMappings: List<UrlMapping> = emptyList()
)
