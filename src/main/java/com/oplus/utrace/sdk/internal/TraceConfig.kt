package com.oplus.utrace.sdk.internal

/**
 * Trace 总开关
 */
internal object TraceConfig {

    /** 由 trace 服务下发的 sdk_config 中的 enabled 决定 */
    @JvmStatic
    fun isSwitchOn(): Boolean = SdkConfigHolder.enabled
}
