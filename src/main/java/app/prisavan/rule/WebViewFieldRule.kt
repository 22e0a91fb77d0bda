/*
 * Describes one field of a web-view page rule as read from JSON by Gson. Each property maps to the
 * JSON key of the same name; the nullable ones can be missing from the JSON, while selectors,
 * required and fieldType are declared non-null.
 */
package app.prisavan.rule

import app.classify.ClassificationRule
import com.google.gson.annotations.SerializedName

data class WebViewFieldRule(
    @SerializedName("fieldType")
    val fieldType: String,
    @SerializedName("selectors")
    val selectors: List<String>,
    @SerializedName("required")
    val required: Boolean,
    @SerializedName("defaultValue")
    val defaultValue: String?,
    @SerializedName("ignoreRules")
    val ignoreRules: String?,
    @SerializedName("extractRegex")
    val extractRegex: String?,
    @SerializedName("unExtractRule")
    val unExtractRule: String?,
    @SerializedName("classificationRules")
    val classificationRules: List<ClassificationRule>?,
    @SerializedName("transactionTypeRules")
    val transactionTypeRules: List<TransactionTypeRule>?,
)
