/*
 * Pairs a display text, which may be null, with an icon path.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep

@Keep
data class IconTextItem(
    val text: String? = "",
    val iconPath: String,
)
