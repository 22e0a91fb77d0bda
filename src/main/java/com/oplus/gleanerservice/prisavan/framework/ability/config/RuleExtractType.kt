/*
 * Pairs an integer list type, default zero, with a nullable extract type name.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class RuleExtractType(
    var listType: Int = 0,
    var extractType: String? = null
)
