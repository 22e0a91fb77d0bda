/*
 * Reads package facts: this app's own version code, an integer meta-data value, and whether a
 * package is installed or enabled. Lookup failures become null, -1 or false instead of being
 * thrown.
 */
package com.coloros.commons.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

object PackageUtils {

    @JvmStatic
    fun getAppVersionCode(): Long? {
        // Uses this app's own package name taken from appContext; any failure is logged and yields
        // null.
        val result = runCatching {
            val context = BaseApplication.appContext
            val packageManager = context.packageManager
            val packageInfo: PackageInfo? =
                packageManager?.getPackageInfo(context.packageName, 0)

            packageInfo?.longVersionCode
        }

        result.exceptionOrNull()?.let {
            LogUtil.logErrorThrowable("PackageUtils", "getAppVersionOfOneself error", it)
        }

        return result.getOrNull()
    }

    @SuppressLint("PackageManagerGetMetaData")
    @JvmStatic
    fun getMetaDataInt(context: Context, pkg: String, key: String): Int {
        // -1 is returned when the lookup throws, including for a missing package or an application
        // with no metaData bundle; a bundle that lacks the key yields 0 from Bundle.getInt
        // instead.
        var value = -1
        val result = runCatching {
            val ai = context.packageManager.getApplicationInfo(
                pkg, PackageManager.GET_META_DATA
            )
            value = ai.metaData.getInt(key)
        }

        result.exceptionOrNull()?.let {
            LogUtil.logErrorDetail("PackageUtils", "get metadata exception: $it")
            return value
        }

        return value
    }


    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Only NameNotFoundException is caught; any other exception reaches the caller.
            context.packageManager.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 包是否已启用
     */
    @JvmStatic
    fun isPackageEnabled(context: Context, packageName: String): Boolean {
        // Stays false when the package can't be found; otherwise the ApplicationInfo enabled flag
        // decides.
        var isEnable = false
        try {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            LogUtil.logDebug("PackageUtils", "$packageName isEnable: ${info.enabled}")
            isEnable = info.enabled
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return isEnable
    }
}
