package app.device

import com.coloros.commons.BaseApplication
import com.coloros.commons.ScreenUtil

/**
 * Switches that depend on the kind of device.
 */
enum class DeviceSubtype(private val enabled: () -> Boolean) {
    // a tablet or a fold shows several activities side by side: the rule engine reads them all
    FLAG_FIND_ALL_MATCH_ACTIVITIES({
        val context = BaseApplication.getAppContext()
        ScreenUtil.isTabletDevice(context) || ScreenUtil.isFoldDevice(context)
    });

    fun isEnabled(): Boolean = enabled()
}
