package config

import com.oplus.utrace.sdk.UTraceApp

/**
 * 可能提供 trace 服务（com.oplus.utrace.core.UTraceService）的包：这里是宿主自己的包，
 * 服务的 stand-in 在宿主的 manifest 中声明
 */
object ConfigProvider {

    @JvmStatic
    fun packageNames(): List<String> = listOfNotNull(UTraceApp.context?.packageName)
}
