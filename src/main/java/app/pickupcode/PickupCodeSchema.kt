/*
 * Holds one pickup-code order record read by Gson, with @SerializedName mapping each snake_case
 * JSON key to a camelCase property. All ten fields are Strings, including the times and the
 * hot-drink flag, so any further parsing is left to callers.
 */
package app.pickupcode

import com.google.gson.annotations.SerializedName

data class PickupCodeSchema(
    @SerializedName("product_name")
    val productName: String,
    @SerializedName("pick_up_code")
    val pickupCode: String,
    @SerializedName("wait_time")
    val waitTime: String,
    @SerializedName("status")
    val orderStatus: String,
    @SerializedName("drink_hot")
    val drinkHot: String,
    @SerializedName("drink_type")
    val drinkType: String,
    @SerializedName("order_time")
    val orderTime: String,
    @SerializedName("brand")
    val brand: String,
    @SerializedName("brand_en")
    val brandEn: String,
    @SerializedName("merchant_name")
    val merchantName: String
)
