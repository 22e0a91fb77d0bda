package app.pickupcode

import com.google.gson.annotations.SerializedName

/**
 *
 * <p>Description: 解析结果 <p>
 *
 */
data class UiUnitResult(
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: PickupCodeAlgResult,
    @SerializedName("ip_addr") val ipAddr: String
)
