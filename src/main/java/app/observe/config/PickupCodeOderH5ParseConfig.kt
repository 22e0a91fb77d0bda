/*
 * Holds the per-app H5 pickup code query list together with the update time required by
 * UpdatableConfig.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class PickupCodeOderH5ParseConfig(
    // H5 取件码查询配置
    @SerializedName("pickupCodeH5Query") val pickupCodeH5Query: List<PickupCodeOderQuery> = emptyList(),
    //配置列表更新时间
    @SerializedName("updateTime") override var updateTime: Long = 0
) : UpdatableConfig
