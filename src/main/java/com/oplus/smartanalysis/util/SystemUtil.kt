/*
 * Package version lookups through PackageManager that return a fallback instead of throwing when
 * the package is not installed: 0 for the version code, null for the name.
 */
package com.oplus.smartanalysis.util

import android.content.Context
import android.content.pm.PackageManager

fun Context.getVersionCode(packageName :String) :Long{

    return try {
        packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        0L
    }
}

fun getVersionName(context: Context, packageName :String) :String?{
    return try {
        context.packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        null
    }
}
