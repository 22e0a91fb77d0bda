/*
 * Collects whitelist entries from the registered switch-config providers and sends them out
 * through AppSwitchUtils. When the object is initialized, reInit creates one provider for each
 * listed class name and registers it under its configKey. The query methods walk the registered
 * key/value entries while holding the listeners lock. For each provider they check whether its
 * switch is on and, only if it is, ask it for its list. The update methods do this gathering on an
 * IO coroutine and pass the deduplicated result to sendWhitelist.
 */
package com.coloros.commons.appswitch

import android.content.Context
import com.coloros.commons.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [白名单] 管理器
 * 职责：持有及调度一/多个 AppSwitch-Provider 以获取配置
 */
object AppSwitchConfigManager: ListenerRegistry<IAppSwitchConfigProvider>() {
    private val TAG = "AppSwitchConfigManager"

    /**
     * 业务方需要自注册自己的 AppSwitch-Provider 类全限定名
     */
    private val providerClassNames = arrayListOf(
        "com.oplus.gleanerservice.prisavan.framework.appswitch.PrisaVanAppSwitchConfigProvider"
    )

    init {
        // Because this runs when the object is first accessed, the providers are registered before
        // any query method can run.
        reInit()
    }

    /**
     * 轮询检查开关
     */
    fun isSwitchEnabled(context: Context): Boolean {
        LogUtil.logDebug(TAG, "checkSwitchStatus")
        // Returns true at the first provider whose switch is on, so later providers are not
        // checked. With no providers registered, the result is false.
        synchronized(listeners) {
            for ((_, provider) in listeners) {
                if (provider.checkSwitchStatus(context)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * [白名单] 接口
     * 获取所有开关已开启的 Provider 的白名单配置（去重）
     */
    fun getAppSwitchConfig(context: Context): List<String> {
        LogUtil.logDebug(TAG, "getAppSwitchConfig")
        synchronized(listeners) {
            // Example: provider A is on and returns [x, y], and B is on and returns [y, z], so the
            // result is [x, y, z]. Providers that are off add nothing, and distinct keeps the
            // first-seen order.
            return listeners.filter {
                it.value.checkSwitchStatus(context)
            }.flatMap {
                it.value.onRequestAppSwitchConfig(context)
            }.distinct()
        }
    }

    /**
     * 全量刷新 Provider 列表
     */
    fun reInit() {
        clear()
        val size = providerClassNames.size
        LogUtil.logDebug(TAG, "reInit, listener size is = $size")
        providerClassNames.forEach {
            // If the created object does not implement IAppSwitchConfigProvider, the cast throws
            // and the remaining class names are not registered.
            val provider = createInstance(it) as IAppSwitchConfigProvider
            LogUtil.logDebug(TAG, "add listener $provider")
            register(provider.configKey, provider)
        }
    }

    /**
     * [白名单] 更新配置的动作响应
     */
    fun updateAppSwitchConfig(context: Context) {
        LogUtil.logDebug(TAG, "updateAppSwitchConfig")
        // Each call starts a new scope, so the gathering and the send happen off the caller's
        // thread and the call returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            val list = getAppSwitchConfig(context)
            AppSwitchUtils.sendWhitelist(context, list)
        }
    }

    /**
     * [白名单] 更新配置：排除 businessKey 对应的 Provider，其余开关已开启的 Provider 配置与传入的 activities 合并去重后下发
     */
    fun updateAppSwitchConfig(
        activities: List<String>,
        businessKey: String,
        context: Context
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(listeners) {
                // The provider under businessKey is skipped, so its entries come only from
                // activities. Example: the other enabled providers give [a], activities is [a, b],
                // and [a, b] is sent.
                val configList = listeners
                    .filter {
                        it.key != businessKey
                    }
                    .filter {
                        it.value.checkSwitchStatus(context)
                    }
                    .flatMap {
                        it.value.onRequestAppSwitchConfig(context)
                    }
                AppSwitchUtils.sendWhitelist(context, (configList + activities).distinct())
            }
        }
    }
}
