/*
 * Runs a bound service that returns a Messenger binder only when the bind action matches and the
 * peer package declares Messenger support, then turns each incoming message into an intent and
 * forwards it to AppSwitchProxyManager as a bind or unbind. Lifecycle callbacks (create,
 * configuration change, unbind, destroy) are forwarded to the same manager. onCreate also starts a
 * main-looper timer that every 600000 ms (ten minutes) checks whether the top activity is on the
 * manager's watch page list, and otherwise dispatches a timeout unbind and stops the service. The
 * handler and timeoutRunnable fields are shared by setTimeout, onUnbind, onDestroy and
 * stopOnTimeout, which clear pending callbacks.
 */
package com.coloros.commons.appswitch

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * 用于监听应用切换的服务。
 */
class AppSwitchService : Service() {

    /**
     * The handler holds the service only weakly, so messages still queued on the main looper do
     * not keep a destroyed service alive.
     */
    private val messageHandler = MessageHandler(WeakReference(this))
    private val messenger = Messenger(messageHandler)
    /**
     * Created lazily by setTimeout and null before it runs, which is why every use goes through a
     * safe call.
     */
    private var handler: Handler? = null
    /**
     * Built once and reposted by itself, so removeCallbacksAndMessages on handler also cancels the
     * pending check.
     */
    private var timeoutRunnable: Runnable? = null

    companion object {

        private const val TAG = "AppSwitchService"
    }

    /**
     * 消息处理器，用于处理接收到的消息。
     *
     * @property serviceRef 当前绑定Service的引用。
     */
    internal class MessageHandler(private val serviceRef: WeakReference<AppSwitchService>) : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: android.os.Message) {

            // A cleared reference means the service is gone, so the message is dropped without
            // dispatching.
            if (serviceRef.get() == null) return

            // A null or non-Bundle obj gives null extras; the names then log as null and the
            // intent carries only its action.
            val extras = msg.obj as? Bundle
            val packageName = extras?.getString("packageName")
            val targetName = extras?.getString("targetName")
            LogUtil.logDebug(TAG, "Received message: ${msg.what} of $packageName/$targetName")

            val intent = Intent().apply {
                action = "oplus.exsystemservice.service.action.APP_SWITCH_NOTIFY"
            }
            extras?.let { bundle ->
                intent.putExtras(bundle)
            }
            // Only codes 21 and 22 reach the manager; any other code is logged and discarded.
            when (msg.what) {
                // 进入Activity
                21 -> {
                    LogUtil.logDebug(
                        TAG,
                        "MSG_ACTIVITY_ENTER: action: ${intent.action}, targetName: $targetName, extras: ${intent.extras}"
                    )
                    AppSwitchProxyManager.dispatchBind(intent)
                }

                // 退出Activity
                22 -> {
                    LogUtil.logDebug(
                        TAG,
                        "MSG_ACTIVITY_EXIT: action: ${intent.action}, targetName: $targetName, extras: ${intent.extras}"
                    )
                    AppSwitchProxyManager.dispatchUnbind(intent)
                }

                else -> {
                    LogUtil.logWarn(TAG, "Unknown message type: ${msg.what}")
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        val action = intent?.action
        // 获取当前上下文
        val context = BaseApplication.getCurrentContext() ?: applicationContext
        LogUtil.logDebug(TAG, "onBind: action: $action intent: $intent extras : ${intent?.extras}")

        // 判断是否开启了新版appswtich
        if (action == "oplus.exsystemservice.service.action.APP_SWITCH_NOTIFY" && AppSwitchUtils.supportMessenger(context)) {
            return messenger.binder
        }
        LogUtil.logErrorDetail(TAG, "ExSystemService no support Messenger. action:$action")

        // Any other action, or a missing or false support flag, leaves the binding without a
        // binder.
        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val appSwitchProxyManager = AppSwitchProxyManager
        appSwitchProxyManager.dispatchConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        val appSwitchProxyManager = AppSwitchProxyManager
        appSwitchProxyManager.dispatchCreate()
        // The first watch-page check runs 600000 ms after creation.
        setTimeout()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppSwitchProxyManager.dispatchDestroy()
        // Drops queued messages so none reach the manager after dispatchDestroy.
        messageHandler.removeCallbacksAndMessages(null)
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LogUtil.logDebug(TAG, "onUnbind")
        AppSwitchProxyManager.dispatchUnbind(intent)
        // Cancels the timer, so after an unbind the service no longer stops itself on timeout.
        handler?.removeCallbacksAndMessages(null)
        return super.onUnbind(intent)
    }

    private fun stopOnTimeout() {
        // The intent has no action, only the timeout flag extra.
        val intent = Intent()
        intent.putExtra("unbindAppSwitchService.Timeout", true)
        AppSwitchProxyManager.dispatchUnbind(intent)
        handler?.removeCallbacksAndMessages(null)
        stopSelf()
    }

    /**
     * 定时检查当前是否仍在监听页面，不在则停止服务。
     */
    private fun setTimeout() {
        // The null checks stop repeated calls from creating a second handler or runnable, but each
        // call still posts another delay.
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        if (timeoutRunnable == null) {
            timeoutRunnable = Runnable {
                // 启动协程执行检查逻辑
                val current = CoroutineScope(Dispatchers.Main)
                current.launch {
                    val topActivityClassName = OplusActivityManagerUtils.getTopActivityClassName()
                    val watchPageList = AppSwitchProxyManager.getWatchPageList()
                    // A top activity that is absent from the list, including a null name, leads to
                    // stopOnTimeout.
                    val isConfigPage = watchPageList.contains(topActivityClassName)
                    LogUtil.logDebug(TAG, "onCreate: runnable isConfigPage: $isConfigPage")
                    // 在监听页面时，继续延时判断
                    if (isConfigPage) {
                        // While a watched page stays on top, the check repeats every ten minutes.
                        timeoutRunnable?.let { runnable -> handler?.postDelayed(runnable, 600000) }
                    } else {
                        LogUtil.logWarn(TAG, "is not on the watch page, stop self.")
                        stopOnTimeout()
                    }
                }
            }
        }
        timeoutRunnable?.let { runnable -> handler?.postDelayed(runnable, 600000) }
    }
}
