package logutil

import android.util.Log

/**
 * SDK 内部日志：INFO 及以上总是打印，DEBUG 仅在调试开关打开时打印
 * （开关：`adb shell setprop log.tag.UTrace DEBUG`）
 */
object LogFacade {
    private const val SWITCH_TAG = "UTrace"

    @JvmStatic
    fun isEnabled(): Boolean = Log.isLoggable(SWITCH_TAG, Log.DEBUG)

    @JvmStatic
    fun printWithPriority(priority: Int, tag: String, msg: String?) {
        if (priority >= Log.INFO || isEnabled()) {
            Log.println(priority, tag, msg.toString())
        }
    }

    @JvmStatic
    fun debug(tag: String, msg: String?) = printWithPriority(Log.DEBUG, tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String?) = printWithPriority(Log.INFO, tag, msg)

    @JvmStatic
    fun warn(tag: String, msg: String?) = printWithPriority(Log.WARN, tag, msg)

    @JvmStatic
    fun infoWithThrowable(tag: String, msg: String?, tr: Throwable?) {
        Log.i(tag, msg, tr)
    }

    @JvmStatic
    fun warnWithThrowable(tag: String, msg: String?, tr: Throwable?) {
        Log.w(tag, msg, tr)
    }

    @JvmStatic
    fun errorWithThrowable(tag: String, msg: String?, tr: Throwable?) {
        Log.e(tag, msg, tr)
    }
}
