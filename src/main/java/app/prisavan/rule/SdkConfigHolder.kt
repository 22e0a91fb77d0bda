package app.prisavan.rule

import com.google.gson.annotations.SerializedName

/**
 * One entry of AppCategoryRule.categoryRules: a payment notification shown while this package is
 * in front gets this category and recipient.
 */
data class SdkConfigHolder(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("category") val category: String,
    @SerializedName("recipient") val recipient: String
)
