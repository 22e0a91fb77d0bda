/*
 * Looks up another package's display label and version code through PackageManager. Any failure,
 * such as a package that isn't installed, is logged and turned into null.
 */
package com.coloros.commons.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.coloros.commons.LogUtil

object PackageManagerUtils {
    @JvmStatic
    fun getAppName(context: Context, packageName: String): String? {
        val result = runCatching {
            val packageManager = context.packageManager
            // GET_META_DATA is requested, but only the label is read from the returned
            // ApplicationInfo.
            val applicationInfo =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val applicationLabel = packageManager.getApplicationLabel(applicationInfo)
            applicationLabel.toString()
        }

        result.exceptionOrNull()?.let {
            LogUtil.logErrorThrowable("PackageManagerUtils", "getAppNameByPackageName, error", it)
            return null
        }

        return result.getOrNull()
    }

    @JvmStatic
    fun getLongVersionCode(context: Context, packageName: String): Long? {
        return try {
            val packageManager: PackageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode packs the major and minor version codes into one Long, so it stays
            // comparable across packages that set a major part.
            packageInfo.longVersionCode
        } catch (throwable: Throwable) {
            LogUtil.logErrorThrowable("PackageManagerUtils", "getLongVersionCodeByPackageName, error", throwable)
            null
        }
    }
}
