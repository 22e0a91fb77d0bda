/*
 * Gson-mapped applet record; only id and origId are public, name and both rule ints stay private.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

data class AppletData2(
    @SerializedName("name") private val name: String,
    @SerializedName("id") val id: String,
    @SerializedName("origId") val origId: String,
    @SerializedName("linkRule") private val linkRule: Int,
    @SerializedName("dataTextRule") private val dataTextRule: Int,
)
