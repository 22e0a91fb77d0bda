/*
 * Sets up every animation screen in its base onCreate. The window is drawn edge to edge with no
 * navigation-bar contrast scrim, the screen is kept on, and the activity shows over the lock
 * screen. When the subclass's getActivityName returns one of two exact activity names, it also
 * switches to sticky immersive mode, with both the status and navigation bars hidden. The name is
 * read once, after super.onCreate.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.coloros.commons.LogUtil

/**
 * 动效Activity基类，被
 * 【CollectAnimationActivity】继承，
 * 方法提供了Activity启动的通用模板。
 */
abstract class BaseAnimActivity : AppCompatActivity() {

    /**
     * Called from onCreate before the subclass's own onCreate body runs. A null or unmatched name
     * leaves the bars visible.
     */
    abstract fun getActivityName(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.isNavigationBarContrastEnforced = false

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setShowWhenLocked(true)

        val activityName = getActivityName()
        // The name comparison is exact and case-sensitive.
        if (activityName == "com.oplus.camera.Camera" ||
            activityName == "com.oppo.gallery3d.app.ViewGallery" ) {
            LogUtil.logDebug(TAG, "start FullScreen")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    companion object {
        internal const val TAG = "BaseAnimActivity"
    }
}
