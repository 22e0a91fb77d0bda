/*
 * Gson envelope carrying a version, a type number and a list of config items of type T.
 */
package com.coloros.commons.ixvitor.task

import com.google.gson.annotations.SerializedName

data class BaseConfig<T>(@SerializedName("version") val version: Int,
        @SerializedName("type") val type: Int,
        @SerializedName("config") val config: List<T>)
