package com.oplus.utrace.sdk

import android.content.Context

/**
 * 宿主信息：宿主在调用 UTrace 之前设置 [context] 与 [moduleName]
 */
object UTraceApp {

    /** 宿主的 Context；为 null 时不记录 Trace */
    @JvmStatic
    @Volatile
    var context: Context? = null

    /** 宿主是否开启 Trace */
    @JvmField
    @Volatile
    var mEnabled = true

    /** 宿主包名 */
    @JvmStatic
    val pkgName: String
        get() = context?.packageName ?: ""

    /** 模块名，用于数据库文件名与日志 */
    @JvmStatic
    @Volatile
    var moduleName = ""
}
