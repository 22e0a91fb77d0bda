/*
 * Gson-parsed rule for one URL that implements Serializable, so instances can go through Java
 * serialization.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The three optional settings default to null, so an absent key stays distinct from zero or false.
 */
data class TaxiUrlRule (
    @SerializedName("url")
    var url: String = "",
    @SerializedName("interval_millis")
    var intervalMillis: Long? = null,
    @SerializedName("execution_duration")
    var executionDuration: Long? = null,
    @SerializedName("use_webview")
    var useWebview: Boolean? = null,
) : Serializable
