/*
 * Holds one applet entry as Gson maps it from the JSON keys name, originId and id.
 */
package com.coloros.commons.ixvitor.task

import com.google.gson.annotations.SerializedName

data class AppletConfig(@SerializedName("name") val name: String,
        @SerializedName("originId") val originId: String,
        @SerializedName("id") val id: String)
