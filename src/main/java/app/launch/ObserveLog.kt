package app.launch

import android.os.Bundle
import android.util.Log
import com.coloros.commons.LogUtil

/**
 * The observe tasks' log, under the caller's tag. Like LogUtil, verbose, debug and info are
 * written only in develop mode (LogUtil.sDevelopMode); warn and error always.
 */
object ObserveLog {
    @JvmStatic
    fun verbose(tag: String, msg: String) {
        if (LogUtil.sDevelopMode) Log.v(tag, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (LogUtil.sDevelopMode) Log.d(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        if (LogUtil.sDevelopMode) Log.i(tag, msg)
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun errorWithThrowable(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }

    @JvmStatic
    fun d(tag: String, msg: String) = debug(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = info(tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = warn(tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = error(tag, msg)

    @JvmStatic
    fun eWithThrowable(tag: String, msg: String, throwable: Throwable?) = errorWithThrowable(tag, msg, throwable)

    /** Writes each key and value of [bundle] at debug level. */
    @JvmStatic
    fun dumpBundle(bundle: Bundle?) {
        if (bundle == null) {
            debug(TAG, "dumpBundle: null")
            return
        }
        @Suppress("DEPRECATION")
        bundle.keySet().forEach { debug(TAG, "dumpBundle: $it = ${bundle.get(it)}") }
    }

    private const val TAG = "ObserveLog"
}
