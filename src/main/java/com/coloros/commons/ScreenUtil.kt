/*
 * Answers display questions: raw pixel sizes from the window manager, form factor from
 * SdkConfigHolder, a global folding setting, and UI state from ConfigManager. Each UI-state reader
 * calls update(context) on the shared ConfigManager instance and then reads one of its live-data
 * values on the main thread, so a background caller blocks until that read ends. isUnfoldScreen
 * builds on getUIConfigStatus, and absent values fall back to UNKNOWN, 0 or null.
 */
package com.coloros.commons

import android.content.Context
import android.graphics.Point
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import display.ConfigManager
import display.DisplayConfig.DisplayStatus
import display.ScreenSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ScreenUtil {

    /**
     * Covers the deprecated defaultDisplay and its width and height getters used below.
     */
    @Suppress("DEPRECATION")
    companion object {

        fun getScreenHeight(context: Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE)
            // Yields 0 when the service is not a WindowManager instead of throwing.
            return if (wm is WindowManager) wm.defaultDisplay.height else 0
        }

        fun getScreenWidth(context: Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE)
            return if (wm is WindowManager) wm.defaultDisplay.width else 0
        }

        fun getRealScreenSize(context: Context): Pair<Int, Int> {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val point = Point()
            // getRealSize reports the full display size rather than only the area left to the app,
            // so it may be larger than the width and height above.
            display.getRealSize(point)
            return Pair(point.x, point.y)
        }

        // reads the status on the main thread, blocking the caller when invoked elsewhere
        fun getUIConfigStatus(context: Context): DisplayStatus {
            // On the main thread the live data is read directly, because a runBlocking with a
            // plain Main dispatch here would wait on the very thread it needs.
            return if (Looper.getMainLooper() == Looper.myLooper()) {
                val ins = ConfigManager.getInstance(context)
                ins.update(context)
                ins.uiStatusLiveData.value ?: DisplayStatus.UNKNOWN
            } else {
                runBlocking {
                    withContext(Dispatchers.Main) {
                        val ins = ConfigManager.getInstance(context)
                        ins.update(context)
                        ins.uiStatusLiveData.value ?: DisplayStatus.UNKNOWN
                    }
                }
            }
        }

        fun isFoldDeviceUnfolded(context: Context): Boolean {
            // Combines two device-type checks only: for example, fold true and flip false gives
            // true.
            return isFoldDevice(context) && !isFlipDevice(context)
        }

        @JvmStatic
        fun isFoldDevice(context: Context): Boolean {
            return SdkConfigHolder.isFoldDevice(context)
        }

        fun getFoldingMode(context: Context): Int {
            // Returns -1 when the global setting has never been written.
            return Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", -1)
        }

        fun isFlipDevice(context: Context): Boolean {
            return SdkConfigHolder.isFlipDevice(context)
        }

        // return true when this device is a tablet
        fun isTabletDevice(context: Context?): Boolean {
            return SdkConfigHolder.isTabletDevice(context)
        }

        // return true when isUnfold screen
        @JvmStatic
        fun isUnfoldScreen(context: Context, isBlock: Boolean = true): Boolean {
            var isUnfold = false
            // With isBlock false the call goes straight through, though getUIConfigStatus still
            // blocks on its own when it is off the main thread.
            if (isBlock && Looper.getMainLooper() != Looper.myLooper()) {
                runBlocking {
                    val workCoroutineScope = async(Dispatchers.Main) {
                        getUIConfigStatus(context).let {
                            isUnfold = it == DisplayStatus.UNFOLDING || it == DisplayStatus.UNFOLD
                        }
                    }
                    workCoroutineScope.await()
                }
            } else {
                getUIConfigStatus(context).let {
                    // Both UNFOLDING and UNFOLD count as unfolded, while UNKNOWN and any other
                    // status give false.
                    isUnfold = it == DisplayStatus.UNFOLDING || it == DisplayStatus.UNFOLD
                }
            }
            return isUnfold
        }

        fun getUIOrientation(context: Context): Int {
            return runBlocking {
                // Main.immediate runs in place when already on the main thread, so runBlocking
                // from there does not deadlock, while other threads block until the read returns.
                withContext(Dispatchers.Main.immediate) {
                    val ins = ConfigManager.getInstance(context)
                    ins.update(context)
                    ins.orientationLiveData.value ?: 0
                }
            }
        }

        fun getUIScreenSize(context: Context): ScreenSize? {
            return runBlocking {
                withContext(Dispatchers.Main.immediate) {
                    val ins = ConfigManager.getInstance(context)
                    ins.update(context)
                    // Null when ConfigManager holds no screen size yet.
                    ins.screenSizeLiveData.value
                }
            }
        }
    }
}
