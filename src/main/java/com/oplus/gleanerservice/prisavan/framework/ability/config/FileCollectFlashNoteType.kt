/*
 * Holds one mutable string list, activityList, which starts empty.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class FileCollectFlashNoteType(
    var activityList: MutableList<String> = mutableListOf()
)
