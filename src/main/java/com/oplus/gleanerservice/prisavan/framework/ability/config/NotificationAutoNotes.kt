/*
 * Groups app, package, config version and page names with a nullable extension that carries a
 * filter regex.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class NotificationAutoNotes(
    var appName: String = "",
    var packageName: String = "",
    var configVersion:String="",
    var pageName: String = "",
    var ext: NotificationAutoNoteExt?=null
)
