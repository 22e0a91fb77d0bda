package app.launch

import android.app.ActivityManager
import android.content.Context
import com.oplus.wrapper.os.SystemProperties
import java.util.Locale

/**
 * The device's brand and system edition, as the observe tasks need them.
 */
object DeviceInfo {
    private val FAMILY_BRANDS = setOf("OPPO", "ONEPLUS", "REALME")

    fun isOppoFamily(): Boolean =
        SystemProperties.get("ro.product.brand", "").uppercase(Locale.ROOT) in FAMILY_BRANDS

    /** The light edition of the system runs on low-memory devices. */
    fun isLightOs(): Boolean =
        (ObserveUtils.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
}
