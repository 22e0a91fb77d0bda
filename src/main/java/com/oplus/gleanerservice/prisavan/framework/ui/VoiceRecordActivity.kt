/*
 * Keeps a 1x1, transparent, animation-free activity in the foreground between the companion calls
 * start and finishActive. start raises the active flag before launching, and finishActive lowers
 * it and finishes the live instance through a weak reference. If finishActive wins the race,
 * onCreate sees the flag down and finishes at once. Otherwise a coroutine and every onPause check
 * for a 62000 ms lifetime cap, measured from construction.
 */
package com.oplus.gleanerservice.prisavan.framework.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.coloros.commons.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class VoiceRecordActivity : AppCompatActivity() {
    /**
     * elapsedRealtime keeps counting during deep sleep, so the cap holds even if the device
     * sleeps.
     */
    private val startTime = SystemClock.elapsedRealtime()

    override fun finish() {
        super.finish()
        // Passing 0, 0 removes the exit animation for every finish path, including finishActive
        // and the timeout.
        overridePendingTransition(0, 0)
    }

    /**
     * Acts only once more than 62000 ms have passed since construction. For example, a pause at
     * 30000 ms does nothing, while one at 70000 ms finishes the activity.
     */
    private fun finishIfTimeout() {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        if (elapsed > MAX_ALIVE_TIME) {
            LogUtil.logWarn(TAG, "finishIfTimeout!")
            this@VoiceRecordActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val attr = window.attributes
        attr.width = 1
        attr.height = 1
        super.onCreate(savedInstanceState)
        LogUtil.logDebug(TAG, "onCreate")
        // active is false when finishActive ran before this instance was created.
        if (active) {
            // Safety net: close the activity once the maximum alive time has passed
            lifecycleScope.launch {
                // lifecycleScope cancels this coroutine on destroy, so the timer never outlives
                // the activity. Because startTime predates onCreate, the elapsed time after the
                // delay exceeds the cap.
                delay(MAX_ALIVE_TIME)
                finishIfTimeout()
            }
        } else {
            LogUtil.logInfo(TAG, "onCreate, activity is not needed, finish")
            finish()
        }
        // The instance is registered even on the immediate-finish path; onDestroy clears it again.
        instance = WeakReference(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.logDebug(TAG, "onDestroy")
        val target = instance?.get()
        // If a newer instance has already replaced the reference, it is left alone so finishActive
        // can still reach it.
        if (target == null || target == this) {
            instance = null
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtil.logInfo(TAG, "onNewIntent")
    }

    override fun onPause() {
        super.onPause()
        finishIfTimeout()
    }

    companion object {
        private const val TAG = "VoiceRecordActivity[AudioFocus]"
        private const val MAX_ALIVE_TIME = 62000L

        @Volatile
        private var instance: WeakReference<VoiceRecordActivity>? = null

        @Volatile
        private var active = false

        internal fun start(context: Context) {
            // The flag is set before startActivity so that the new instance's onCreate sees it.
            active = true
            val intent = Intent(context, VoiceRecordActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            context.startActivity(intent)
        }

        internal fun finishActive() {
            active = false
            // With no live instance, clearing active alone makes a still-pending launch finish
            // itself in onCreate.
            instance?.get()?.finish()
        }
    }
}
