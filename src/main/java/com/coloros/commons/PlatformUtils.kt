package com.coloros.commons

/** A new platform is one with the platform wrappers, Android T on (see [VersionUtil.isAboveT]). */
object PlatformUtils {
    @JvmStatic
    fun isNewPlatform(): Boolean = VersionUtil.isAboveT()
}
