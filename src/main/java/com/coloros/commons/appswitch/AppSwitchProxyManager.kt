/*
 * Forwards a service's lifecycle events to every registered proxy service and gathers the page
 * lists they watch. When the object is initialized, reInit creates one service for each listed
 * class name and registers it under its configKey. getWatchPageList either merges the lists of all
 * services or returns the list for a single key. Each dispatch method calls the matching callback
 * on every registered service. Unlike the config manager, these methods iterate without holding a
 * lock on listeners.
 */
package com.coloros.commons.appswitch

import android.content.Intent
import android.content.res.Configuration
import com.coloros.commons.LogUtil

/**
 * Proxy 管理器
 * 职责：持有及调度一个/多个 AppSwitch-ProxyService
 */
object AppSwitchProxyManager: ListenerRegistry<IAppSwitchProxyService>() {
    private val TAG = "AppSwitchProxyManager"

    private val providerClassNames = arrayListOf(
        "com.oplus.gleanerservice.prisavan.framework.appswitch.PrisaVanAppSwitchService"
    )

    init {
        reInit()
    }

    /**
     * 轮询拉取各个业务方的监听页面列表
     */
    suspend fun getWatchPageList(): List<String> {
        // Lists are appended without deduplication, and a service that returns null adds nothing.
        // Example: [a, b] and [b] give [a, b, b].
        if(listeners.isEmpty()) return emptyList()
        val watchList = arrayListOf<String>()
        listeners.forEach {
            val value = it.value.getWatchPageList()
            LogUtil.logDebug(TAG, "add watch list key = ${it.key}, value = $value")
            if (value != null) {
                watchList.addAll(value)
            }
            LogUtil.logDebug(TAG, "watchList size = ${watchList.size}")
        }
        return watchList
    }

    /**
     * 获取指定业务 key 的业务方监听页面列表
     */
    suspend fun getWatchPageList(key : String): List<String> {
        if(listeners.isEmpty()) return emptyList()
        val watchList = arrayListOf<String>()
        // An unknown key and a null list from the service both result in an empty list.
        val iAppSwitchProxyService = listeners.get(key)
        if(iAppSwitchProxyService == null){
            return watchList
        }
        val value = iAppSwitchProxyService.getWatchPageList()
        if (value != null) {
            LogUtil.logDebug(TAG, "add watch list key = $key, value = $value")
            watchList.addAll(value)
            LogUtil.logDebug(TAG, "watchList size = ${watchList.size}")
        }
        return watchList
    }

    // 下面方法用于将 Service 的生命周期传递给各个业务方
    fun dispatchBind(intent: Intent?){
        // Each dispatch method does nothing when no service is registered. Otherwise it calls the
        // services in the iteration order of listeners.
        if(listeners.isEmpty()) return
        listeners.forEach {
            it.value.onBind(intent)
        }
    }

    fun dispatchConfigurationChanged(newConfig : Configuration){
        if(listeners.isEmpty()) return
        listeners.forEach {
            it.value.onConfigurationChanged(newConfig)
        }
    }

    fun dispatchCreate(){
        if(listeners.isEmpty()) return
        listeners.forEach {
            it.value.onCreate()
        }
    }

    fun dispatchDestroy(){
        if(listeners.isEmpty()) return
        listeners.forEach {
            it.value.onDestroy()
        }
    }

    fun dispatchUnbind(intent: Intent?) {
        if (listeners.isEmpty()) return
        listeners.forEach {
            it.value.onUnbind(intent)
        }
    }

    fun reInit() {
        clear()
        providerClassNames.forEach {
            // If the created object is not an IAppSwitchProxyService, the cast throws and the
            // remaining services are not registered.
            val service = createInstance(it) as IAppSwitchProxyService
            register(service.configKey, service)
        }
    }
}
