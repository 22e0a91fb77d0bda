/*
 * Answers questions about the current window state through the system task and split-screen
 * managers: display rotation, whether the top task has windowing mode 120, and whether split
 * screen is active.
 */
package com.coloros.commons.utils

import android.app.OplusActivityTaskManager
import android.content.Context
import android.view.Surface
import app.extension.toWindowContext
import com.coloros.commons.LogUtil
import com.oplus.app.OplusWindowInfo
import com.oplus.splitscreen.OplusSplitScreenManager
import windowing.WindowingModes

object WindowUtils {
  // Maps a Surface rotation to an orientation code
  public fun convertRotation(screenRotate : Int) : Int {
    val rotation: Int
    // Rotation 0 maps to 1, 90 to 0, 180 to 7 and 270 to 6. Any other value falls back to 1, the
    // same as rotation 0.
    when(screenRotate) {
      Surface.ROTATION_0 -> rotation = 1
      Surface.ROTATION_90 -> rotation = 0
      Surface.ROTATION_180 -> rotation = 7
      Surface.ROTATION_270 -> rotation = 6
      else -> {
        rotation = 1
      }
    }
    return rotation
  }

  public fun getRotation(context: Context): Int {
    return context.toWindowContext().display.rotation
  }


  fun isFreeform(windowInfo: OplusWindowInfo): Boolean {
    return windowInfo.windowingMode == 120
  }

  fun isHorizontal(context: Context): Boolean {
    val rotation = context.toWindowContext().display.rotation
    LogUtil.logDebug("WindowUtils", "isHorizontalScreenStatus rotation:$rotation")
    return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
  }

  fun isFreeformOnTop(isFilterPopup: Boolean = false): Boolean {
    // With isFilterPopup set, POPUP-mode entries are dropped first, so the first non-popup task is
    // the one checked.
    val list = if (isFilterPopup) OplusActivityTaskManager.getInstance()
      .allTopAppInfos.filter { it.windowingMode != WindowingModes.POPUP }
    else OplusActivityTaskManager.getInstance()
      .allTopAppInfos
    // Only the first entry is checked, and an empty list gives false.
    if (list.isEmpty() || null == list[0]) {
      LogUtil.logDebug("WindowUtils", "empty or null")
      return false
    }
    LogUtil.logDebug("WindowUtils", "size: " + list.size)
    LogUtil.logDebug("WindowUtils", list[0].toString())
    return list[0].windowingMode == 120
  }

  fun isSplitScreenActive(): Boolean {
    return OplusSplitScreenManager.getInstance().isInSplitScreenMode()
  }
}
