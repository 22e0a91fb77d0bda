// Stand-in for the add-on SDK's OS build information (com.heytap.addon.os.OplusBuild): the same OS
// API level as com.oplus.os.OplusBuild (system property ro.build.version.oplus.api).
package com.heytap.addon.os

class OplusBuild {
    companion object {
        @JvmStatic
        fun getOplusOSVERSION(): Int = com.oplus.os.OplusBuild.getOplusOSVERSION()
    }
}
