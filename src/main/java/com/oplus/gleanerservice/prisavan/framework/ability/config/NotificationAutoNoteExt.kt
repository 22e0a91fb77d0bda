/*
 * Holds an optional filter regex, empty by default; @Keep shields it from shrinking.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class NotificationAutoNoteExt(val filterRegex:String="") {
}
