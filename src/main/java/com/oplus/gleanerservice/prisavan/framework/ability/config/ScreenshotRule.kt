/*
 * Screenshot rule scoped by version names, view ID and view class name; the version list starts
 * empty.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class ScreenshotRule(
    // 该规则适用的版本名范围
    var supportVersion: MutableList<String> = mutableListOf(),
    // 该规则适用的应用截图视图ID
    var viewId: String? = null,
    // 该规则适用的应用截图视图类名
    var viewClassName: String? = null
)
