/*
 * Checks whether the package in APP_SWITCH_SERVICE_PACKAGE declares Messenger support through a
 * boolean application metadata flag, and pushes an activity whitelist to it through a content
 * provider call. sendWhitelist and sendWhitelistToExSystemService both check supportMessenger, so
 * on the sendWhitelist path the package-manager lookup runs twice. Failures are logged and never
 * thrown.
 */
package com.coloros.commons.appswitch

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.coloros.commons.LogUtil

object AppSwitchUtils {

    private const val APP_SWITCH_SERVICE_PACKAGE = "com.oplus.exsystemservice"

    private const val TAG = "AppSwitchUtils"

    /**
     * 发送白名单到exsystemservice
     */
    @JvmStatic
    fun sendWhitelist(context: Context, whitelist: List<String>) {
        LogUtil.logDebug(TAG, "sendWhitelist")

        // 检查是否支持新版AppSwitch
        if (supportMessenger(context)) {
            sendWhitelistToExSystemService(context, whitelist)
        } else {
            LogUtil.logErrorDetail(TAG, "app switch is not available")
        }
    }

    /**
     * 发送白名单到新版app switch
     */
    @JvmStatic
    fun sendWhitelistToExSystemService(context: Context, whitelist: List<String>) {
        LogUtil.logDebug(TAG, "sendWhitelistToExSystemService, whitelist: $whitelist")

        if (!supportMessenger(context)) {
            LogUtil.logErrorDetail(TAG, "sendWhitelistToExSystemService: scene service version not support!!")
            return
        }

        val extras = Bundle()
        // Copied into an ArrayList because putStringArrayList takes one; order and duplicates are
        // kept.
        val packageList = ArrayList(whitelist)
        extras.putStringArrayList("activityList", packageList)
        try {
            // The provider's returned Bundle is ignored, and any Throwable, including an unknown
            // provider, is caught below.
            context.contentResolver.call(
                Uri.parse("content://com.oplus.exsystemservice.appswitch.configprovider"),
                "method_update_appswitch_config",
                null,
                extras
            )
            LogUtil.logDebug(TAG, "sendWhitelistToSceneService: send activity list to scene service")
        } catch (th: Throwable) {

            LogUtil.logErrorDetail(TAG, "sendWhitelistToSceneService: send new rule to scene service failed:" + th.message)

        }
    }

    /**
     * 判断是否支持appswitch
     */
    @JvmStatic
    fun supportMessenger(context: Context?): Boolean {
        if (context == null) {
            LogUtil.logWarn(TAG, "supportMessenger:context must not be empty!")
            return false
        }

        try {
            // An uninstalled package throws NameNotFoundException; a package without metadata
            // gives a null bundle whose exception is also caught, so both yield false.
            val metaData = context.packageManager.getApplicationInfo(APP_SWITCH_SERVICE_PACKAGE, PackageManager.GET_META_DATA).metaData
            return metaData.getBoolean("oplus.exsystemservice.appswitch.messenger", false)
        } catch (th: Throwable) {
            LogUtil.logErrorDetail(TAG, "supportMessenger: fail." + th.message)
        }
        return false
    }
}
