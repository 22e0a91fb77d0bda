/*
 * Notification record with package, title, content, post time and extra text, each defaulting to
 * empty or zero.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class NotificationInfo(
        var packageName: String = "",
        var title: String = "",
        var content: String = "",
        var postTime: Long = 0L,
        var extra: String = ""
) {
    /**
     * Keys spelled exactly like the property names, for reading or writing fields by key.
     */
    companion object {
        const val KEY_PACKAGE_NAME = "packageName"
        const val KEY_TITLE = "title"
        const val KEY_CONTENT = "content"
        const val KEY_POST_TIME = "postTime"
        const val KEY_EXTRA = "extra"
    }
}
