/*
 * Gson-mapped app-wide category rule: title and content rule strings plus an optional
 * SdkConfigHolder list.
 */
package app.prisavan.rule

import com.google.gson.annotations.SerializedName

data class AppCategoryRule(
    @SerializedName("titleRule") val titleRule: String,
    @SerializedName("contentRule") val contentRule: String,
    @SerializedName("categoryRules") val categoryRules: List<SdkConfigHolder>?,
)
