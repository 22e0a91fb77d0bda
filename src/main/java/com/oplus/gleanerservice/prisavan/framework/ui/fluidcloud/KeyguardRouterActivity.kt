/*
 * Routes a launch through the lock screen. start() wraps the target Intent as the "intent" extra
 * of an intent for this activity. onCreate() reads it back and launches it at once when the device
 * is unlocked; otherwise it asks KeyguardManager to dismiss the keyguard and launches only on
 * success. The activity finishes itself on every path.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.coloros.commons.LogUtil
import app.prisavan.tracking.startActivityOrRequestOverlay

/**
 * 用于触发解锁并跳转到指定应用界面
 */
class KeyguardRouterActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context, intent: Intent) {
            LogUtil.logDebug("KeyguardRouterActivity", "requestDismissKeyguard")
            context.startActivityOrRequestOverlay(Intent(context, KeyguardRouterActivity::class.java).also {
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, for example an
                // application or service context.
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The key "intent" must match the one onCreate() reads, or the router finishes
                // without launching.
                it.putExtra("intent", intent)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Showing over the lock screen keeps this activity visible while locked, which
        // requestDismissKeyguard needs to prompt for unlock.
        setShowWhenLocked(true)
        enableEdgeToEdge()
        window.isNavigationBarContrastEnforced = false
        LogUtil.logDebug("KeyguardRouterActivity", "onCreate")
        // 收到解锁请求，先触发解锁
        val startActivityIntent = intent.getParcelableExtra("intent", Intent::class.java)
        if (startActivityIntent == null) {
            LogUtil.logWarn("KeyguardRouterActivity", "extra intent is null!")
            finish()
            return
        }

        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager

        if (!keyguardManager.isKeyguardLocked) {
            LogUtil.logDebug("KeyguardRouterActivity", "keyguard is unlocked.")
            startActivity(startActivityIntent)
            finish()
            return
        }

        // Cancel and error both finish without starting the target; only onDismissSucceeded starts
        // it, with whatever flags the caller set on it.
        keyguardManager.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissCancelled() {
                LogUtil.logDebug("KeyguardRouterActivity", "onDismissCancelled")
                finish()
            }

            override fun onDismissError() {
                LogUtil.logDebug("KeyguardRouterActivity", "onDismissError")
                finish()
            }

            override fun onDismissSucceeded() {
                LogUtil.logDebug("KeyguardRouterActivity", "onDismissSucceeded")
                startActivity(startActivityIntent)
                finish()
            }
        })
    }
}
