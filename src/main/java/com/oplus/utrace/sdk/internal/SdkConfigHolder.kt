package com.oplus.utrace.sdk.internal

import android.os.Bundle
import logutil.LogFacade

/**
 * SDK 配置：默认值，由 trace 服务在每次发送后下发的 sdk_config 覆盖
 */
internal object SdkConfigHolder {

    /** 服务是否允许记录 Trace */
    @Volatile
    var enabled = true
        private set

    /** 各类 Span 的开关 */
    @Volatile
    var windowConfig = WindowConfig(isCodeSpansEnabled = true, isSystemSpansEnabled = true)
        private set

    @Volatile
    private var config = SdkConfig()

    fun config(): SdkConfig = config

    /**
     * 应用服务下发的配置；bundle 为 null 或缺少某项时保留当前值，时长须为正
     */
    fun applyConfig(bundle: Bundle?, from: String) {
        LogFacade.info("UTrace.Sdk.Config", "applyConfig() from=$from config=$bundle")
        if (bundle == null) return
        val old = config
        fun millis(key: String, current: Long) = bundle.getLong(key, current).takeIf { it > 0 } ?: current
        enabled = bundle.getBoolean("enabled", enabled)
        windowConfig = WindowConfig(
            bundle.getBoolean("code_spans_enabled", windowConfig.isCodeSpansEnabled),
            bundle.getBoolean("system_spans_enabled", windowConfig.isSystemSpansEnabled)
        )
        config = SdkConfig(
            bundle.getInt("cache_size", old.cacheSize()).takeIf { it > 0 } ?: old.cacheSize(),
            millis("expire_window_millis", old.expireWindowMillis()),
            millis("db_window_millis", old.dbWindowMillis()),
            millis("send_window_millis", old.sendWindowMillis()),
            bundle.getLong("boot_delay_millis", old.bootDelayMillis())
        )
    }
}

internal class WindowConfig(val isCodeSpansEnabled: Boolean, val isSystemSpansEnabled: Boolean)

internal class SdkConfig(
    private val cacheSize: Int = 256,
    private val expireWindowMillis: Long = 7 * 24 * 3600_000L,
    private val dbWindowMillis: Long = 3600_000L,
    private val sendWindowMillis: Long = 24 * 3600_000L,
    private val bootDelayMillis: Long = 10 * 60_000L
) {
    /** Span 名缓存大小 */
    fun cacheSize() = cacheSize

    /** 数据库文件的保留时长 */
    fun expireWindowMillis() = expireWindowMillis

    /** 一个数据库文件覆盖的时长 */
    fun dbWindowMillis() = dbWindowMillis

    /** 两次发送之间的最短时长 */
    fun sendWindowMillis() = sendWindowMillis

    /** 开机后多久之内不发送 */
    fun bootDelayMillis() = bootDelayMillis
}
