package com.oplus.utrace.sdk

import android.util.Log
import logutil.formatLogContent

/**
 * 对上层提供一个兼容Logcat的静态API使用
 */
object ULog {

    /**
     * Per-thread fallback context. It applies only when UTrace.context is null, and the next
     * non-blank log call on the same thread clears it.
     */
    internal val tempCtx = ThreadLocal<UTraceContext>()

    /**
     * Volatile so that a logger set or cleared on one thread is seen by log calls on other threads
     * without locking.
     */
    @Volatile
    internal var mLogger: IULogger? = null

    /**
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun v(tag: String?, message: String?): Int {
        var println = 0
        // Whitespace-only messages are skipped like null ones and return 0. formatMessage is not
        // reached, so a pending tempCtx stays set for the next call on this thread.
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            // The UTrace result is discarded here; the return value is always Logcat's.
            mLogger?.v(t, msg)
            println = Log.v(t, msg)
        }
        return println
    }

    /**
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun d(tag: String?, message: String?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.d(t, msg)
            println = Log.d(t, msg)
        }
        return println
    }

    /**
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun i(tag: String?, message: String?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.i(t, msg)
            println = Log.i(t, msg)
        }
        return println
    }

    /**
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun w(tag: String?, message: String?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.w(t, msg)
            println = Log.w(t, msg)
        }
        return println
    }

    /**
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun e(tag: String?, message: String?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.e(t, msg)
            println = Log.e(t, msg)
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun v(tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            // With bypassLogcat true the UTrace result is returned, or 0 when no logger is set.
            // With false it is replaced by Logcat's result.
            println = mLogger?.v(t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.v(t, msg)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun d(tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.d(t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.d(t, msg)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun i(tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.i(t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.i(t, msg)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun w(tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.w(t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.w(t, msg)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传{null}的话会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun e(tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.e(t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.e(t, msg)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun v(tag: String?, message: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.v(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.v(t, msg, tr)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun d(tag: String?, message: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.d(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.d(t, msg, tr)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun i(tag: String?, message: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.i(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.i(t, msg, tr)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun w(tag: String?, message: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.w(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.w(t, msg, tr)
            }
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun e(tag: String?, message: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.e(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.e(t, msg, tr)
            }
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun v(tag: String?, message: String?, tr: Throwable?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.v(t, msg, tr)
            println = Log.v(t, msg, tr)
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun d(tag: String?, message: String?, tr: Throwable?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.d(t, msg, tr)
            println = Log.d(t, msg, tr)
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun i(tag: String?, message: String?, tr: Throwable?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.i(t, msg, tr)
            println = Log.i(t, msg, tr)
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun e(tag: String?, message: String?, tr: Throwable?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.e(t, msg, tr)
            println = Log.e(t, msg, tr)
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     * @param tr 抛出的异常，可以传null
     */
    @JvmStatic
    fun w(tag: String?, message: String?, tr: Throwable?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.w(t, msg, tr)
            println = Log.w(t, msg, tr)
        }
        return println
    }

    /**
     * @param tag 传null会默认传空字符串
     * @param tr 抛出的异常，传null的话函数会直接返回
     */
    @JvmStatic
    fun w(tag: String?, tr: Throwable?): Int {
        var println = 0
        // The text comes from tr.toString(), so a null throwable returns 0 and writes nothing to
        // either sink.
        val message = tr?.toString()
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            mLogger?.w(t, msg, tr)
            // Logcat gets only the throwable, so the trace suffix built by formatMessage reaches
            // UTrace alone.
            println = Log.w(t, tr)
        }
        return println
    }

    /**
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param tr 抛出的异常，传null的话函数会直接返回
     */
    @JvmStatic
    fun w(tag: String?, tr: Throwable?, bypassLogcat: Boolean): Int {
        var println = 0
        val message = tr?.toString()
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            // With bypassLogcat true, a null logger leaves the result at 0 even though tr is
            // non-null.
            println = mLogger?.w(t, msg, tr) ?: println
            if (!bypassLogcat) {
                println = Log.w(t, tr)
            }
        }
        return println
    }

    /**
     * @param bufID 无用，不使用
     * @param priority 优先级
     * @param tag 传null会默认传空字符串
     * @param msg 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun println(bufID: Int, priority: Int, tag: String?, msg: String?): Int {
        // bufID is dropped; the call behaves exactly like println(priority, tag, msg).
        return println(priority, tag, msg)
    }

    /**
     * @param priority 优先级. [Log.VERBOSE] or
     * [Log.DEBUG] or [Log.INFO] or
     * [Log.WARN] or [Log.ERROR] or [Log.ASSERT].
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun println(priority: Int, tag: String?, message: String?): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            // Unlike the bypass overload, this result is always overwritten by Logcat's on the
            // next line.
            println = mLogger?.println(priority, t, msg) ?: println
            println = Log.println(priority, t, msg)
        }
        return println
    }

    /**
     * @param priority 优先级
     * @param bypassLogcat true-直接输出到UTrace，而不经过Android的Logcat; false-正常打开
     * @param tag 传null会默认传空字符串
     * @param message 当传null或者空字符串的话，函数会直接返回
     */
    @JvmStatic
    fun println(priority: Int, tag: String?, message: String?, bypassLogcat: Boolean): Int {
        var println = 0
        if (!message.isNullOrBlank()) {
            val t = tag ?: ""
            val msg = formatMessage(message)
            println = mLogger?.println(priority, t, msg) ?: println
            if (!bypassLogcat) {
                println = Log.println(priority, t, msg)
            }
        }
        return println
    }

    /**
     * 格式化日志消息
     *
     * @param message {@link String}日志消息
     */
    private fun formatMessage(message: String): String {
        var msg = message
        // The global UTrace context wins over the thread-local one.
        var ctx: UTraceContext? = UTrace.getContext()
        // 读取临时上下文
        if (ctx == null) {
            ctx = tempCtx.get()
        }

        if (ctx != null) {
            // With traceID "t1", no parent, current span "s2" and package "p", "hello" becomes
            // "hello [t1|null|s2|p]". A null parent prints as "null" through the string template.
            msg = ("$message [${ctx.traceID}|" +
                    "${ctx.parent?.getSpanID(true)}|${ctx.current.getSpanID(true)}|" +
                    "${UTraceApp.pkgName}]")
        }

        // Applied whether or not a context suffix was added, so both sinks receive the same
        // formatted text.
        msg = msg.formatLogContent()

        // 每次取过一次后，就删除
        tempCtx.remove()

        return msg
    }

    @JvmStatic
    internal fun releaseLogger() {
        // The field is cleared before release() runs, so log calls that read mLogger afterwards
        // skip UTrace and write only to Logcat.
        val tempWriter = mLogger
        mLogger = null
        tempWriter?.release()
    }
}
