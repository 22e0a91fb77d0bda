package app.accessibility

import android.view.accessibility.AccessibilityEvent

/**
 * 监听无障碍事件
 *
 */
interface AccessibilityEventListener {

    /**
     * 关注的事件列表
     *
     */
    fun getEventTypes(): MutableList<Int>

    /**
     * 事件回调
     *
     * @param event 无障碍事件
     */
    fun onAccessibilityEvent(event: AccessibilityEvent?)
}
