/*
 * Listens on the in-process LocalBroadcastManager bus for one config-change action and runs the
 * stored callback on each matching broadcast. The registered flag makes a second register() or
 * unregister() call a no-op. The context saved by register() lets unregister() reach the same
 * LocalBroadcastManager instance.
 */
package com.oplus.gleanerservice.prisavan.business.guide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.coloros.commons.LogUtil

/**
 * UI模式变化监听.
 *
 */
class UiModeChangeReceiver : BroadcastReceiver() {
    /**
     * Only register() sets this to true, and only a successful unregister() clears it.
     */
    private var registered = false
    private var callback: (() -> Unit)? = null
    private var context: Context? = null

    fun register(context: Context) {
        if (!registered) {
            val intentFilter = IntentFilter().apply {
                addAction(ACTION_CONFIG_CHANGE_LOCAL)
            }
            this.context = context
            context?.let {
                LocalBroadcastManager.getInstance(it).registerReceiver(this, intentFilter)
            }
            registered = true
        }
    }

    /**
     * Only one callback is kept, and a later call replaces the earlier one. Broadcasts that arrive
     * before any callback is set are ignored.
     */
    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * A failure is logged, not rethrown. If unregistering throws, registered stays true.
     */
    fun unregister() {
        try {
            if (registered) {
                context?.let {
                    LocalBroadcastManager.getInstance(it).unregisterReceiver(this)
                }
                registered = false
            }
        } catch (e : Throwable) {
            LogUtil.logErrorDetail(TAG, "unregisterReceiver failed: ${e.message}")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.action == ACTION_CONFIG_CHANGE_LOCAL) {
            callback?.invoke()
        }
    }

    companion object {
        private const val TAG = "UiModeChangeReceiver"
        private const val ACTION_CONFIG_CHANGE_LOCAL = "com.coloros.direct.CONFIG_CHANGE_LOCAL"
    }
}
