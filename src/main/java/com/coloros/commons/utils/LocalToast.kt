/*
 * Shows a short text message in one of two ways. If the app's process is in the foreground and no
 * window is forced, it uses a system Toast. Otherwise it adds its own inflated layout to the
 * WindowManager as an application-overlay window. The layout, its views and the window params are
 * created lazily and reused, so repeated display calls on one instance update the same view. A
 * main-thread Handler removes that view after 3.5 s for LENGTH_LONG or 2 s otherwise, and each new
 * display cancels the pending removal first.
 */
package com.coloros.commons.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.coloros.commons.LogUtil
import com.coloros.commons.R
import com.coloros.commons.ScreenUtil

class LocalToast(
    private val context: Context,
    private val text: CharSequence,
    private val duration: Int
) {
    private val mToastLayoutParams by lazy { createLayoutParams() }
    private val mToastLayout by lazy {
        LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
    }
    private val mToastTextView by lazy {
        mToastLayout.findViewById<TextView>(R.id.toast_textView)!!
    }
    private val mToastImageView: ImageView by lazy {
        mToastLayout.findViewById<ImageView>(R.id.toast_imageView)!!
    }
    private val handler = Handler(Looper.getMainLooper())
    private val windowManager: WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val mDismissRunnable: () -> Unit = {
        try {
            if (mToastLayout.isAttachedToWindow) {
                windowManager?.removeView(mToastLayout)
            }
        } catch (e: Exception) {
            LogUtil.logErrorDetail("LocalToast", "removeView failed: $e")
        }
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.RGBA_8888
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // y is an offset from the top, because gravity is TOP; a screen height of 2400 from
            // ScreenUtil gives y = 1824.
            context?.let { ctx ->
                y = (ScreenUtil.getScreenHeight(ctx) * 0.76f).toInt()
            }
            windowAnimations = android.R.style.Animation_Toast
            title = "LocalToast"
        }
    }

    /**
     * Only a running process whose name equals the package name and whose importance is FOREGROUND
     * counts; a null process list also gives false.
     */
    private fun isAppInForeground(): Boolean {
        context ?: return false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName

        return runningProcesses.any { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && it.processName == packageName }
    }

    fun setIcon(iconId: Int): LocalToast {
        mToastImageView.setImageResource(iconId)
        mToastImageView.visibility = View.VISIBLE
        return this
    }

    fun show() {
        display()
    }

    fun display(forceWindow: Boolean = false) {
        // 如果应用在前台，且不强制使用窗口显示，则使用系统Toast
        if (isAppInForeground() && !forceWindow) {
            Toast.makeText(
                context,
                text,
                if (duration == Toast.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 设置文本并显示自定义Toast
        mToastTextView.text = text
        // This handler posts nothing but mDismissRunnable, so clearing it cancels an earlier
        // dismissal and the new duration starts fresh.
        handler.removeCallbacksAndMessages(null)

        try {
            // The attached check keeps a second display from adding the same view twice; it then
            // only updates the text and restarts the timer.
            if (!mToastLayout.isAttachedToWindow) {
                windowManager?.addView(mToastLayout, mToastLayoutParams)
            }
        } catch (e: Exception) {
            LogUtil.logErrorDetail("LocalToast", "addView failed: $e")
        }

        handler.postDelayed(mDismissRunnable, if (duration == Toast.LENGTH_LONG) 3500L else 2000L)
    }

    companion object {
        fun create(context: Context, text: CharSequence, duration: Int): LocalToast {
            return LocalToast(context, text, duration)
        }
    }
}
