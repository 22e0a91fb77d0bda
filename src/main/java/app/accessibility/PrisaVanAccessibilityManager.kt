/*
 * Keeps a process-wide list of accessibility event listeners, hands each incoming event to the
 * listeners whose declared event types include it, and switches one accessibility service
 * component on or off. Registration, removal, clearing and dispatch all lock on the listener list
 * itself. When an event arrives while no listener is registered, the service is disabled and the
 * list cleared, so callers must register before starting the service.
 */
package app.accessibility

import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

/**
 * 无障碍事件管理器
 *
 */
object PrisaVanAccessibilityManager {

    private const val TAG = "PrisaVanAccessibilityManager"

    /**
     * The list is both the storage and the lock that every add, remove, clear and dispatch
     * synchronizes on.
     */
    val eventListeners: MutableList<AccessibilityEventListener> by lazy { mutableListOf<AccessibilityEventListener>() }

    @JvmStatic
    fun clearListeners() {
        LogUtil.logDebug(TAG, "clearListeners")
        synchronized(eventListeners) {
            eventListeners.clear()
        }
    }

    /**
     * 注册事件监听
     *
     */
    @JvmStatic
    fun registerEventListener(eventListener: AccessibilityEventListener) {
        LogUtil.logDebug(TAG, "registerEventListener")
        synchronized(eventListeners) {
            eventListeners.add(eventListener)
        }
    }

    /**
     * 解注册事件监听
     *
     */
    @JvmStatic
    fun unregisterEventListener(eventListener: AccessibilityEventListener) {
        LogUtil.logDebug(TAG, "unregisterEventListener")
        synchronized(eventListeners) {
            eventListeners.remove(eventListener)
        }
    }

    fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) {
            return
        }
        // The size is read outside the lock, so the logged count may differ from what dispatch
        // sees.
        LogUtil.logDebug(TAG, "onAccessibilityEvent , eventListeners size = " + eventListeners.size)
        synchronized(eventListeners) {
            if (eventListeners.isEmpty()) {
                LogUtil.logWarn(TAG, "eventListeners is empty , stop accessibilityService")
                // This runs while the lock is held; stopAccessibilityService then calls
                // clearListeners, which re-enters the same monitor, and that works because JVM
                // monitors are reentrant.
                stopAccessibilityService(BaseApplication.currentContext)
            } else {
                eventListeners.forEach {
                    // Callbacks run inside the lock and during iteration, so a listener must not
                    // register or unregister from its own callback.
                    if (it.getEventTypes().contains(event.eventType)) {
                        it.onAccessibilityEvent(event)
                    }
                }
            }
        }

    }

    fun startAccessibilityService(context: Context?) {
        LogUtil.logDebug(TAG, "start AccessibilityService")
        // A null context leaves the service setting unchanged.
        context?.let {
            AccessibilityServiceUtils.setServiceEnabled(
                context,
                ComponentName(
                    "com.oplus.gleanerservice",
                    "com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService"
                ), true
            )
        }
    }

    fun stopAccessibilityService(context: Context?) {
        LogUtil.logDebug(TAG, "stop AccessibilityService")
        context?.let {
            AccessibilityServiceUtils.setServiceEnabled(
                context,
                ComponentName(
                    "com.oplus.gleanerservice",
                    "com.oplus.gleanerservice.prisavan.foundation.accessibility.PrisaVanAccessibilityService"
                ), false
            )
        }
        // Listeners are cleared even when context is null.
        clearListeners()
    }

}
