/*
 * Reads system properties through the wrapper API above T and the legacy class otherwise, passing
 * the same key and default to both.
 */
package com.coloros.commons.compats

import com.coloros.commons.VersionUtil
import com.oplus.wrapper.os.SystemProperties
import legacy.LegacySystemProperties

object SystemPropertyCompat {
    @JvmStatic
    fun getString(key: String, def: String): String = if (VersionUtil.isAboveT()) {
        // The !! throws if the wrapper returns null instead of a string.
        SystemProperties.get(key, def)!!
    } else {
        LegacySystemProperties.get(key, def)!!
    }

    @JvmStatic
    fun getBoolean(key: String, def: Boolean): Boolean = if (VersionUtil.isAboveT()) {
        SystemProperties.getBoolean(key, def)
    } else {
        LegacySystemProperties.getBoolean(key, def)
    }
}
