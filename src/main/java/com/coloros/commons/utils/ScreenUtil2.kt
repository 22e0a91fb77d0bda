/*
 * Holds fixed host and favicon tables and measures the default display's height in pixels.
 */
package com.coloros.commons.utils

import android.content.Context
import android.view.WindowManager

object ScreenUtil2 {
  val whitelistHosts = arrayListOf(
    "mp.weixin.qq.com",
    "weixin.qq.com",
    "weixin.com"
  )
  val faviconUrls = mapOf(
    "heytap.yidianzixun.com" to "https://static.yidianzixun.com/img/faviconred.ico"
  )

  fun getScreenHeight(context: Context): Int {
    val manager = context.getSystemService(Context.WINDOW_SERVICE)
    val height: Int
    // If the window service is not a WindowManager, the height is 0.
    if (manager is WindowManager) {
      val display = manager.defaultDisplay
      height = display.height
    } else {
      height = 0
    }
    return height
  }
}
