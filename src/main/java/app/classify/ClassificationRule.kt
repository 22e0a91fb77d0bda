package app.classify

import com.google.gson.annotations.SerializedName

/**
 * The named rule gives the category when its regex matches the whole value of the field.
 */
data class ClassificationRule(
    @SerializedName("field") val field: String,
    @SerializedName("name") val name: String,
    @SerializedName("regex") val regex: String,
    @SerializedName("category") val category: String
)
