/*
 * Fans Android sensor events out to in-process Kotlin callbacks while holding at most one
 * framework registration per sensor type, with this helper as the single SensorEventListener for
 * every type. sensorListeners holds the callbacks per type and registeredSensors holds the Sensor
 * actually registered for that type. The first callback added for a type triggers the framework
 * registration, and removing the last one undoes it, so the two maps must change together. A
 * stateless helper also turns rotation-vector readings into orientation angles.
 */
package com.oplus.vfxsdk.naive.coe.engine.Sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * Sensor管理类，提供传感器的注册、监听和管理功能
 */
class SensorHelper(context: Context) : SensorEventListener {

    // 传感器管理器，使用懒加载
    private val sensorManager: SensorManager by lazy {
        // The SensorManager is looked up on first use, so building a SensorHelper performs no
        // system-service lookup.
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    
    // 主线程Handler，用于在主线程执行回调
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 存储每个传感器对应的监听器集合
    private val sensorListeners = mutableMapOf<Int, MutableSet<(SensorEvent) -> Unit>>()
    
    // 存储已注册的传感器对象
    private val registeredSensors = mutableMapOf<Int, Sensor?>()
    
    // 传感器数据更新频率
    private var samplingPeriodUs: Int = SensorManager.SENSOR_DELAY_NORMAL 

    /**
     * 检查指定的传感器是否可用
     * 
     * @param sensorType 传感器类型
     * @return 如果传感器可用返回true，否则返回false
     */
    fun hasSensor(sensorType: Int): Boolean {
        // Asks the framework on every call and keeps no result, so it works even for types that
        // never get a listener.
        return sensorManager.getDefaultSensor(sensorType) != null 
    }

    /**
     * 设置传感器数据更新频率
     * 
     * @param delay 采样周期，可以是SENSOR_DELAY_NORMAL、SENSOR_DELAY_UI等常量
     * @return 当前SensorHelper实例，支持链式调用
     */
    fun setSamplingPeriod(delay: Int): SensorHelper {
        // The period is read only when a type gets its first listener, so sensors already
        // registered keep their old rate until all their listeners are removed and one is added
        // again.
        samplingPeriodUs = delay
        return this
    }

    /**
     * 注册传感器监听器
     * 
     * @param sensorType 传感器类型
     * @param listener 监听器回调函数
     * @return 注册成功返回true，失败返回false
     */
    fun registerListener(sensorType: Int, listener: (SensorEvent) -> Unit): Boolean {
        // Callbacks are kept in a Set, so adding the same lambda instance twice makes add return
        // false and the method returns false without touching the framework.
        if (sensorListeners[sensorType] == null) {
            sensorListeners[sensorType] = mutableSetOf()
        }
        val listenerAdded = sensorListeners[sensorType]?.add(listener) ?: false
        // Only the first callback for a type registers with SensorManager: for example, the first
        // accelerometer callback makes the set size 1 and registers, while a second makes it 2 and
        // is only added to the set.
        if (listenerAdded && sensorListeners[sensorType]?.size == 1) {
            val sensor = sensorManager.getDefaultSensor(sensorType)
            if (sensor != null) {
                val registered = sensorManager.registerListener(this, sensor, samplingPeriodUs)
                if (registered) {
                    registeredSensors[sensorType] = sensor
                } else {
                    // On failure the callback is taken back out, but the emptied set stays in the
                    // map, so a later first callback reaches size 1 again and retries the
                    // registration.
                    sensorListeners[sensorType]?.remove(listener)
                    return false
                }
            } else {
                sensorListeners[sensorType]?.remove(listener)
                return false
            }
        }
        return listenerAdded
    }

    /**
     * 取消注册传感器监听器
     * 
     * @param sensorType 传感器类型
     * @param listener 要取消注册的监听器
     * @return 取消注册成功返回true，失败返回false
     */
    fun unregisterListener(sensorType: Int, listener: (SensorEvent) -> Unit): Boolean {
        // Returns false if the type or callback is unknown, and nothing is unregistered in that
        // case.
        val listenerRemoved = sensorListeners[sensorType]?.remove(listener) ?: false
        if (listenerRemoved && sensorListeners[sensorType]?.isEmpty() == true) {
            // Unregistering this listener for one Sensor leaves its registrations for other types
            // in place.
            registeredSensors[sensorType]?.let { sensorManager.unregisterListener(this, it) }
            registeredSensors.remove(sensorType)
            sensorListeners.remove(sensorType)
        }
        return listenerRemoved
    }

    /**
     * 取消注册指定传感器的所有监听器
     * 
     * @param sensorType 传感器类型
     */
    fun unregisterAllListeners(sensorType: Int) {
        // Drops every callback for the type at once, regardless of how many there are.
        if (sensorListeners.remove(sensorType) != null) {
            registeredSensors[sensorType]?.let { sensorManager.unregisterListener(this, it) }
            registeredSensors.remove(sensorType)
        }
    }

    /**
     * 取消注册所有传感器的所有监听器
     */
    fun unregisterAll() {
        // The keys are copied first because unregisterAllListeners removes entries from the map
        // being iterated.
        sensorListeners.keys.toList().forEach { unregisterAllListeners(it) }
    }
    /**
     * 释放SensorHelper资源，取消注册所有监听器并清理Handler
     */
    fun release() {
        unregisterAll()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 获取指定传感器的监听器数量
     * 
     * @param sensorType 传感器类型
     * @return 监听器数量
     */
    fun getListenerCount(sensorType: Int): Int = sensorListeners[sensorType]?.size ?: 0 
    
    /**
     * 获取所有已注册的传感器类型
     * 
     * @return 传感器类型列表
     */
    fun getRegisteredSensorTypes(): List<Int> = sensorListeners.keys.toList() 

    /**
     * 传感器数据变化回调，将事件传递给所有监听器
     * 
     * @param event 传感器事件对象
     */
    override fun onSensorChanged(event: SensorEvent) {
        // Listeners run on the main thread, where SensorManager delivers these events. They are
        // called before returning, because the framework refills the same event object later.
        sensorListeners[event.sensor.type]?.toList()?.forEach { it(event) }
    }
    /**
     * 传感器精度变化回调
     * 
     * @param sensor 传感器对象
     * @param accuracy 精度值
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        mainHandler.post {
            sensorListeners[sensor.type]?.forEach { listener ->
                // 精度变化不通知监听器
            }
        }
    }

    /**
     * 将旋转向量转换为方向角度（欧拉角）
     * 包括方位角（azimuth）、俯仰角（pitch）和滚转角（roll）
     * 
     * @param sensorValues 从旋转向量传感器获取的浮点数组
     * @return 包含三个元素的FloatArray，分别为方位角、俯仰角和滚转角（弧度）
     */
    fun convertRotationVectorToOrientation(sensorValues: FloatArray): FloatArray {
        // The 3x3 rotation matrix is stored row by row in nine floats.
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorValues)
        
        val orientation = FloatArray(3)
        // getOrientation writes azimuth, pitch and roll in radians into indices 0, 1 and 2, and a
        // new array is returned on each call.
        SensorManager.getOrientation(rotationMatrix, orientation)

        return orientation

    }
}
