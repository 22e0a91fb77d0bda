/*
 * Holds one rule config record: scene, package, activity, config version, creation time and an
 * optional page rule.
 */
package com.oplus.ixvitor.utils.network.h5parse

import androidx.annotation.Keep

@Keep
data class NetConfigResult(
    val scene: String = "",
    val packageName: String = "",
    val activityName: String = "",
    val configVersion: String = "",
    val createTime: String = "",
    val pageRule: String? = null
)
