/*
 * Provides one process-wide facade over a SensorHelper that can be switched off and on without
 * losing its callbacks. It keeps its own per-type copy of every callback in registeredListeners,
 * apart from the helper's sets. Disabling empties the helper, and re-enabling replays the saved
 * copy into it. Every add and remove updates the saved copy and reaches the helper only while
 * enabled, so the counts and types it reports reflect saved callbacks rather than live
 * registrations.
 */
package com.oplus.vfxsdk.naive.coe.engine.Sensor

import android.content.Context
import android.hardware.SensorEvent
import kotlin.properties.Delegates

/**
 * SensorHelperWrapper - 线程安全的单例类，用于管理SensorHelper的生命周期
 * 提供传感器监听器的注册、注销和管理功能，支持启用/禁用状态
 */
class SensorHelperWrapper private constructor(context: Context) {
    companion object {
        @Volatile
        private var instance: SensorHelperWrapper? = null

        /**
         * 获取SensorHelperWrapper实例的单例方法
         * 使用线程安全的双重校验锁定模式
         * 
         * @param context 应用上下文
         * @return SensorHelperWrapper的单例实例
         */
        fun getInstance(context: Context): SensorHelperWrapper {
            // The first check skips the lock once an instance exists, and the second, inside the
            // lock, stops two racing threads from both constructing one; once an instance exists,
            // the context passed in later is ignored.
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton does not keep a shorter-lived
                // context such as an Activity.
                instance ?: SensorHelperWrapper(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // 委托的SensorHelper实例
    internal val sensorHelper = SensorHelper(context)
    // 存储已注册的传感器监听器
    internal val registeredListeners = mutableMapOf<Int, MutableSet<(SensorEvent) -> Unit>>()

    /**
     * 启用/禁用传感器监听的状态
     * 当启用时，重新注册所有监听器；当禁用时，注销所有监听器
     */
    var isEnabled: Boolean by Delegates.observable(true) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            // Every saved callback is registered again, so a sampling period set while disabled
            // takes effect here.
            if (newValue) {
                // 启用时，重新注册所有已保存的监听器
                registeredListeners.forEach { (sensorType, listeners) ->
                    listeners.forEach { listener ->
                        sensorHelper.registerListener(sensorType, listener)
                    }
                }
            } else {
                // 禁用时，注销所有监听器
                sensorHelper.unregisterAll()
            }
        }
    }


    /**
     * 检查指定类型的传感器是否可用
     * 
     * @param sensorType 传感器类型
     * @return 如果传感器可用返回true，否则返回false
     */
    fun hasSensor(sensorType: Int): Boolean = sensorHelper.hasSensor(sensorType)

    /**
     * 设置传感器的采样周期
     * 
     * @param delay 采样延迟（取值为SensorManager.SENSOR_DELAY_*常量）
     * @return 当前SensorHelperWrapper实例，支持链式调用
     */
    fun setSamplingPeriod(delay: Int): SensorHelperWrapper {
        sensorHelper.setSamplingPeriod(delay)
        return this
    }

    fun registerListener(sensorType: Int, listener: (SensorEvent) -> Unit): SensorHelperWrapper {
        // 保存监听器并在启用状态下注册
        registeredListeners.getOrPut(sensorType){ mutableSetOf()}.add(listener)
        // The callback is saved even while disabled and becomes active on the next enable. The
        // helper's result is ignored, so a callback for a missing sensor still counts in
        // getListenerCount.
        if (isEnabled) {
            sensorHelper.registerListener(sensorType, listener)
        }
        return this
    }

    /**
     * The same lambda goes into a separate set for each type.
     */
    fun registerListeners(sensorTypes: List<Int>, listener: (SensorEvent) -> Unit): SensorHelperWrapper {
        sensorTypes.forEach { registerListener(it, listener) }
        return this
    }

    fun convertRotationVectorToOrientation(sensorValues: FloatArray): FloatArray = sensorHelper.convertRotationVectorToOrientation(sensorValues)

    fun unregisterListener(sensorType: Int, listener: (SensorEvent) -> Unit): SensorHelperWrapper {
        // 移除保存的监听器并在启用状态下注销
        registeredListeners[sensorType]?.remove(listener)
        if (isEnabled) {
            sensorHelper.unregisterListener(sensorType, listener)
        }
        // Removing the emptied set keeps getRegisteredSensorTypes from reporting types with no
        // callbacks.
        if (registeredListeners[sensorType]?.isEmpty() == true) {
            registeredListeners.remove(sensorType)
        }
        return this
    }

    fun unregisterAllListeners(sensorType: Int): SensorHelperWrapper {
        // 注销指定类型的所有监听器
        registeredListeners.remove(sensorType)?.forEach { listener ->
            if (isEnabled) {
                sensorHelper.unregisterListener(sensorType, listener)
            }
        }
        return this
    }

    fun unregisterAll(): SensorHelperWrapper {
        // While disabled the helper already holds no callbacks, so only the saved map needs
        // clearing.
        if (isEnabled) {
            sensorHelper.unregisterAll()
        }
        registeredListeners.clear()
        return this
    }

    fun release() {
        // 释放所有资源并禁用
        this.isEnabled = false
        this.unregisterAll()
        this.sensorHelper.release()
        // Clearing the reference makes the next getInstance build a fresh wrapper, while this
        // object stays disabled.
        instance = null
    }

    /**
     * 获取指定传感器的监听器数量
     * 
     * @param sensorType 传感器类型
     * @return 该传感器已注册的监听器数量
     */
    fun getListenerCount(sensorType: Int): Int = registeredListeners[sensorType]?.size ?: 0

    /**
     * 获取所有已注册传感器的类型列表
     * 
     * @return 已注册的传感器类型列表
     */
    fun getRegisteredSensorTypes(): List<Int> = registeredListeners.keys.toList()
}
