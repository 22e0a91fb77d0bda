/*
 * Gson-mapped flight watch config whose updateTime stays mutable to satisfy UpdatableConfig.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class FlightObserveConfig(
    @SerializedName("flight_activity") private val flightActivity: List<String> = emptyList(),
    @SerializedName("updateTime") override var updateTime: Long = 0
) : UpdatableConfig
