/*
 * Exposes one ObserveStrategy whose every call is forwarded to a replaceable delegate, plus
 * helpers that read system properties through reflection. The delegate starts as the interface
 * defaults and changes only when initDebugger finds and constructs the debugger class.
 */
package ixvitor.task

import android.content.Context
import android.graphics.Bitmap
import app.launch.ObserveLog
import com.oplus.ixvitor.task.TaskInfo
import task.core.PreProcessor
import task.core.Task

object ObserveManager : ObserveStrategy {
    /**
     * The anonymous object keeps all interface defaults: disabled, zero timings, no task and a
     * DefaultTaskHandler.
     */
    private var delegate: ObserveStrategy = object : ObserveStrategy {}

    // 通过反射读取系统属性，失败时返回默认值
    fun getSystemProperty(key: String, def: String): String {
        return try {
            @Suppress("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getMethod("get", String::class.java, String::class.java)
            (m.invoke(null, key, def) as? String) ?: def
        } catch (_: Throwable) {
            def
        }
    }

    // 存在本地调试实现时，用其替换默认策略
    fun initDebugger(context: Context) {
        try {
            val clz = Class.forName("com.oplus.ixvitor.debug.LocalDebugger")
            val ctor = clz.getDeclaredConstructor(Context::class.java)
            // Any lookup, construction or cast failure leaves the previous delegate in place, and
            // the log line then shows which one is active.
            delegate = ctor.newInstance(context.applicationContext) as ObserveStrategy
        } catch (_: Exception) {
        }
        ObserveLog.verbose("Debugger", "init debugger $delegate")
    }

    override fun isEnabled(): Boolean = delegate.isEnabled()

    override fun timeoutMillis(): Long = delegate.timeoutMillis()

    override fun createTaskHandler(context: Context, observeType: String, taskKey: String): PreProcessor =
        delegate.createTaskHandler(context, observeType, taskKey)

    override fun createTask(taskInfo: TaskInfo): Task<*>? = delegate.createTask(taskInfo)

    override fun delayMillis(): Long = delegate.delayMillis()

    override fun intervalMillis(): Long = delegate.intervalMillis()

    override fun saveBitmap(context: Context, bmp: Bitmap) {
        delegate.saveBitmap(context, bmp)
    }

    @Volatile private var dumpEnabled: Boolean = true
    // 系统属性为 true/false 时覆盖并记住当前值，否则沿用上次的值
    fun isDumpEnabled(): Boolean {
        val v = getSystemProperty("debug.ixvitor.dump_file", "")
        if (v.isBlank()) return dumpEnabled
        // For example, a property of " TRUE " trims to true and is stored, a later blank property
        // still returns true, and "yes" keeps the stored value.
        val r = when (v.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> dumpEnabled
        }
        dumpEnabled = r
        return r
    }
}
