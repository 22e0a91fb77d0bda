/*
 * Kept data holder for a list of window names, empty by default.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class TabletSplitWindowSkip(
    var windowNameList: List<String> = arrayListOf()
)
