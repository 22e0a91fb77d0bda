/*
 * Reads a screen-check switch and an interval from shared preferences on first use, then answers
 * whether the device screen is interactive.
 */
package com.coloros.commons.utils

import android.content.Context
import android.os.PowerManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

object RuleConfigUtil {
  /**
   * Once set, later calls keep the cached values even if the stored preferences change.
   */
  private var prefsLoaded: Boolean = false
  var screenOn: Boolean = true
  private var intervalTime: Long = 216000000L

  fun getIntervalTime(): Long {
    loadPrefs()
    return intervalTime
  }

  fun isScreenOn(): Boolean {
    try {
      loadPrefs()
      // When the screen check is switched off, or the power service lookup throws, the answer is
      // true, so callers treat the screen as on.
      if (!screenOn) {
        LogUtil.logDebug("RuleConfigUtil", "return default true when ScreenOn is close")
        return true
      }
      val powerManager: PowerManager =
        BaseApplication.getNonNullAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
      val isInteractive: Boolean = powerManager.isInteractive
      LogUtil.logDebug("RuleConfigUtil", "isScreenOn: powerManager onSuccess. $isInteractive")
      return isInteractive
    } catch (e: Throwable) {
      LogUtil.logErrorDetail("RuleConfigUtil", "isScreenOn: powerManager onFailure. ${e.message}")
    }
    return true
  }

  private fun loadPrefs() {
    if (!prefsLoaded) {
      screenOn = AppContextHolder.PrefUtil.getValue("screen_on", true)
      intervalTime = AppContextHolder.PrefUtil.getValue("interval_time", 216000000L)
      // 720 min * 60s * 1000ms * 5 = 216000000ms
      prefsLoaded = true
      LogUtil.logDebug("RuleConfigUtil", "loadPref screenOn $screenOn intervalTime $intervalTime")
    }
  }
}
