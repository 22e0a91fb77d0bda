package com.coloros.commons

/**
 * Whether the AI memory feature's extra switches apply on this platform: from Android V on
 * (see [VersionUtil.isOverV]).
 */
object PatternUtils {
    @JvmStatic
    fun isFeatureEnabled(): Boolean = VersionUtil.isOverV()
}
