/*
 * Gson-mapped definition of one extracted field: its key, optional replace, extract and
 * illegal-field regexes, attribute and data types, and a default value.
 */
package app.prisavan.rule

import com.google.gson.annotations.SerializedName

data class DataDef(
    @SerializedName("key") val key: String,
    @SerializedName("replaceRegex") val replaceRegex: String?,
    @SerializedName("extractRegex") val extractRegex: String?,
    @SerializedName("attributeType") val attributeType: String,
    @SerializedName("dataType") val dataType: String,
    @SerializedName("defaultValue") val defaultValue: String,
    @SerializedName("illegalFieldRegex") val illegalFieldRegex: String?
) {
    companion object
}
