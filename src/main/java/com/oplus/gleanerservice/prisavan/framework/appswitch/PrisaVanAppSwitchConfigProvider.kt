/*
 * Supplies the app-switch framework with the activity names to watch for config key
 * "auto_flash_notes". checkSwitchStatus is true when either the memory switch or the memory bills
 * switch is on. Only in that case does onRequestAppSwitchConfig return the activityName of every
 * configured AutoPrisaVan entry; otherwise it returns an empty list.
 */
package com.oplus.gleanerservice.prisavan.framework.appswitch

import android.content.Context
import androidx.annotation.Keep
import com.coloros.commons.LogUtil
import com.coloros.commons.appswitch.IAppSwitchConfigProvider
import app.prisavan.FlashAutoConfig
import prisavan.config.ConfigInfoManager

@Keep
class PrisaVanAppSwitchConfigProvider : IAppSwitchConfigProvider {

    override val configKey: String
        get() = "auto_flash_notes"

    override fun checkSwitchStatus(context: Context): Boolean {
        return FlashAutoConfig.isMemorySwitchEnabled() || FlashAutoConfig.isMemoryBillsSwitchEnabled()
    }

    override fun onRequestAppSwitchConfig(context: Context): List<String> {
        return if (checkSwitchStatus(context)) {
            // No per-package switch filtering and no targetActivity here, unlike getWatchPageList
            // in PrisaVanAppSwitchService.
            val autoPrisaVanList = ConfigInfoManager.getAutoPrisaVanList(context)
            val whitelist =
                autoPrisaVanList.map { autoPrisaVan -> autoPrisaVan.activityName }
            LogUtil.logDebug(TAG, "whitelist: $whitelist")
            whitelist
        } else {
            emptyList()
        }
    }

    companion object {
        private const val TAG = "PrisaVanAppSwitchConfigProvider"
    }
}
