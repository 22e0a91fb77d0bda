package com.coloros.commons.appswitch

import android.content.Context
import androidx.annotation.Keep

/**
 * A business's part of the app-switch whitelist, created by name in AppSwitchConfigManager and
 * registered under its configKey.
 */
@Keep
interface IAppSwitchConfigProvider {

    val configKey: String

    fun checkSwitchStatus(context: Context): Boolean

    /**
     * Activity class names the system is to report entering and leaving.
     */
    fun onRequestAppSwitchConfig(context: Context): List<String>
}
