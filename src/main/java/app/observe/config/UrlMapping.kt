/*
 * Pairs an origin URL prefix with the URL it maps to.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class UrlMapping(
    @SerializedName("originUrlPrefix")
    var originUrlPrefix: String = "",
    @SerializedName("mappingUrl")
    var mappingUrl: String = ""
)
