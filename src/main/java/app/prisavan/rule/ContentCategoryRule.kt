/*
 * Gson-mapped rule naming a category for a title rule, with an optional content rule.
 */
package app.prisavan.rule

import com.google.gson.annotations.SerializedName

data class ContentCategoryRule(
    @SerializedName("titleRule") val titleRule: String,
    @SerializedName("contentRule") val contentRule: String?,
    @SerializedName("category") val category: String
)
