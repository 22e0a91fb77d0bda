/*
 * Maps one status string to the keywords listed for it, parsed by Gson.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class TaxiKeywordMapping(
    @SerializedName("status")
    val status: String = "",
    @SerializedName("keywords")
    val keywords: List<String> = emptyList()
)
