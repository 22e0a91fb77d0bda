/*
 * Looks up colors, dimensions, strings and theme-dependent icons through the application context
 * held by BaseApplication, and sets an AppCompatDelegate's night mode from the dark-mode check.
 * Most lookups return 0, an empty string or null when that context is null, instead of throwing.
 */
package com.coloros.commons.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import darkmode.DarkModeUtil

object ResourceUtil {

  fun getColor(res: Int): Int {
    return BaseApplication.context?.getColor(res) ?: 0
  }

  // Select the appropriate icon resource according to the current topic
  fun pickIconByTheme(darkIcon: Int, lightIcon: Int): Int {
    return if (DarkModeUtil.isNightMode(BaseApplication.context)) darkIcon else lightIcon
  }

  fun getDimensionPx(resId: Int): Int {
    // getDimension gives a float, so toInt truncates it; 24.7 becomes 24.
    return (BaseApplication.context?.resources?.getDimension(resId) ?: 0).toInt()
  }

  fun getStatusBarHeight(context: Context): Int {
    val resourceId =
      context.resources.getIdentifier("status_bar_height", "dimen", "android")
    // An id of 0 means the platform has no such resource, so the height is reported as 0.
    return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
  }

  fun getStringById(resId: Int): String {
    return BaseApplication.context?.getString(resId) ?: ""
  }

  fun getStringByName(resName: String): String? {
    try {
      val context = BaseApplication.context ?: return null
      // An unknown name gives id 0, and getString then throws; the catch turns that into null.
      val resId: Int =
        context.resources.getIdentifier(resName, "string", context.packageName)
      return context.resources.getString(resId)
    } catch (e: Throwable) {
    }
    return null
  }

  fun applyNightMode(delegate: AppCompatDelegate, context: Context?): Boolean {
    try {
      // Returns true only when a context was given and a mode was set, false otherwise.
      return if (context != null) {
        if (DarkModeUtil.isNightMode(context.createDeviceProtectedStorageContext())) {
          LogUtil.logDebug(
            "ResourceUtil", "is night Mode: ${context.getResources().configuration.uiMode}" +
              ", real mode=true, set 33"
          )
          delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
          LogUtil.logDebug(
            "ResourceUtil", "is normal Mode: ${context.getResources().configuration.uiMode}" +
              ", real mode=false, set 17"
          )
          delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        true
      } else {
        false
      }
    } catch (e: Throwable) {
      LogUtil.logErrorDetail("ResourceUtil", "message: ${e.message}")
    }
    return false
  }
}
