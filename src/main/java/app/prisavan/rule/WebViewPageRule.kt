/*
 * Page-level web-view rule read from JSON: the app versions it applies to, its field rules and an
 * optional target class list.
 */
package app.prisavan.rule

import com.google.gson.annotations.SerializedName

data class WebViewPageRule(
    @SerializedName("appVersions")   val appVersions: List<String>,
    @SerializedName("fieldRules")    val fieldRules: List<WebViewFieldRule>,
    @SerializedName("targetClassList") val targetClassList: List<String>?,
)
