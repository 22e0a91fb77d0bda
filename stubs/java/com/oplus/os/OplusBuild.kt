// Stand-in for the device's OS build information (com.oplus.os.OplusBuild). The OS API level is the
// system property ro.build.version.oplus.api (0 when unset, as on a device without this OS); it is
// read on each call, so a test or run that sets the property sees it at once.
package com.oplus.os

import android.os.SystemProperties

class OplusBuild {
    object VERSION {
        val SDK_VERSION: Int
            get() = osApiLevel()
    }

    companion object {
        private const val API_PROPERTY = "ro.build.version.oplus.api"

        internal fun osApiLevel(): Int = SystemProperties.getInt(API_PROPERTY, 0)

        @JvmStatic
        fun getOplusOSVERSION(): Int = osApiLevel()
    }
}
