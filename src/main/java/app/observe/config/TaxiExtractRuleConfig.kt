/*
 * Gson-parsed settings for extracting taxi trip data: distance and time pair strings, a start
 * delay, HTML class names and a webview flag.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class TaxiExtractRuleConfig(
    @SerializedName("pair_distance_time")
    val pairDistanceTime: List<String> = emptyList(),
    @SerializedName("pre_start_delay_millis")
    val preStartDelayMillis: Long = 0L,
    @SerializedName("html_extract_class_names")
    val htmlExtractClassNames: List<String> = emptyList(),
    @SerializedName("use_webview")
    val useWebView: Boolean = true
)
