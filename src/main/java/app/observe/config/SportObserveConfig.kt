/*
 * Gson-parsed sport observation settings: a list of activity strings plus a reassignable
 * updateTime.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class SportObserveConfig(
    @SerializedName("sport_activity")
    val sportActivity: List<String> = emptyList(),
    @SerializedName("updateTime")
    override var updateTime: Long = 0
) : UpdatableConfig
