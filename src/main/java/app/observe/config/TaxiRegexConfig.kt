/*
 * Holds the time, distance and plate patterns as raw strings, each empty when its JSON key is
 * absent.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class TaxiRegexConfig(
    @SerializedName("time")
    val time: String = "",
    @SerializedName("distance")
    val distance: String = "",
    @SerializedName("plate")
    val plate: String = ""
)
