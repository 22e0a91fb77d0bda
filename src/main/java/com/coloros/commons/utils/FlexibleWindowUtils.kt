/*
 * Detects whether an Activity runs in a flexible window and, only then, shifts its content view's
 * top margin; any other context leaves the layout untouched.
 */
package com.coloros.commons.utils

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.heytap.addon.os.OplusBuild
import com.oplus.flexiblewindow.FlexibleWindowManager
import navbar.NavBarUtils

object FlexibleWindowUtils {

    // 检查context是否是Activity且当前Activity是否在长宽窗中运行
    @JvmStatic
    fun isFlexibleWindowContext(context: Context): Boolean {
        if (context !is Activity) {
            return false
        }

        // The version check runs first, so FlexibleWindowManager is only queried when the OS
        // version is at least 29.
        return OplusBuild.getOplusOSVERSION() >= 29 && FlexibleWindowManager.isFlexibleActivity(context.resources.configuration)
    }

    // 如果当前Activity是长宽窗，则为其设置顶部外边距（navBarHeight）
    @JvmStatic
    fun applyFlexibleTopMargin(context: Context) {
        if (!isFlexibleWindowContext(context)) return

        val activity = context as Activity

        val androidContentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
        val lp = androidContentView.layoutParams as LinearLayout.LayoutParams

        if (FlexibleWindowManager.isFlexibleActivitySuitable(context.resources.configuration)) {
            // A negative margin, such as -120 for a 120-pixel nav bar, pulls the content up; the
            // else branch resets any earlier shift to 0.
            lp.topMargin = -NavBarUtils.getNavBarHeight(context)
        } else {
            lp.topMargin = 0
        }

        androidContentView.layoutParams = lp
    }
}
