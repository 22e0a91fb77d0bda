/*
 * Reads the product brand once from system properties through whichever helper the platform check
 * selects. It also reads or writes one integer setting as an on/off switch and logs each access.
 */
package com.coloros.commons

import android.content.Context
import com.oplus.wrapper.os.SystemProperties
import settings.SettingsWrapper.SettingsHelper
import sysprop.SystemPropertyHelper
import java.util.Locale

object SystemUtils {
    /**
     * Return manufacture name which is uppercase.
     */
    val productBrand: String by lazy {
        // Computed on first access and then cached, and uppercased with the default locale.
        if (PlatformUtils.isNewPlatform()) {
            SystemProperties.get("ro.product.brand", "EXAMPLE")
                .uppercase(Locale.getDefault())
        } else {
            SystemPropertyHelper.get("ro.product.brand", "EXAMPLE")
                .uppercase(Locale.getDefault())
        }
    }

    private const val BRIRETEC_SERVICE_SWITCH = "briretec_service_switch_key"

    @JvmStatic
    fun getStrengthenSwitchState(context: Context): Boolean {
        val state = SettingsHelper.getInt(context.contentResolver, BRIRETEC_SERVICE_SWITCH, -1)
        Logger.d("SystemUtils", "getStrengthenSwitchState: $state")
        // Only a stored 0 means off: an absent key reads as -1 and, like 1, gives true.
        return state != 0
    }

    @JvmStatic
    fun setStrengthenSwitchState(context: Context, state: Boolean): Boolean {
        Logger.d("SystemUtils", "setStrengthenSwitchState state: $state")
        // Writes 1 or 0 and returns whatever putInt reports.
        return SettingsHelper.putInt(
            context.contentResolver,
            BRIRETEC_SERVICE_SWITCH,
            if (state) 1 else 0
        ).also {
            Logger.d("SystemUtils", "getStrengthenSwitchState: $it")
        }
    }
}
