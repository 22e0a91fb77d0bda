/*
 * Applet entry with name, id, origId and a disabled flag; all are nullable, and disabled defaults
 * to false.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class RuleApplet(
    var name: String? = null,
    var id: String? = null,
    var origId: String? = null,
    var disabled: Boolean? = false
)
