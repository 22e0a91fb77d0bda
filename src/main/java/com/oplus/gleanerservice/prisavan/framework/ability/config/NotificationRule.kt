/*
 * Pairs a package name with a regex rule string; both are required.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class NotificationRule(val packageName: String, val regexRule: String)
