/*
 * Describes, per app id and optional url, which CSS queries locate the order list, its items and
 * each item's code, status and wait time; every query field may be null.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PickupCodeOderQuery(
    @SerializedName("appId") val appId: String,
    @SerializedName("url") val url: String?,
    @SerializedName("listNodeQuery") val listNodeQuery: PickupCodeCssQuery?,
    @SerializedName("itemNodeQuery") val itemNodeQuery: List<PickupCodeCssQuery>?,
    @SerializedName("codeQuery") val codeQuery: List<PickupCodeCssQuery>?,
    @SerializedName("statusQuery") val statusQuery: List<PickupCodeCssQuery>?,
    @SerializedName("waitTimeQuery") val waitTimeQuery: List<PickupCodeCssQuery>?
) : Serializable
