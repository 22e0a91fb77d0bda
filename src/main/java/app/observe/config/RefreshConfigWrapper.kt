/*
 * Gson-mapped versioned envelope holding the list of refresh configs; version and type stay
 * private.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class RefreshConfigWrapper(
    @SerializedName("version") private val version: Int,
    @SerializedName("type") private val type: Int,
    @SerializedName("config") val config: List<RefreshConfig>
) : VersionedConfig
