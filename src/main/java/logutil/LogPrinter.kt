package logutil

/**
 * Logcat 形式的日志输出
 */
interface LogPrinter {

    fun d(tag: String, msg: String): Int

    fun d(tag: String, msg: String, tr: Throwable?): Int

    fun i(tag: String, msg: String): Int

    fun i(tag: String, msg: String, tr: Throwable?): Int

    fun w(tag: String, msg: String): Int

    fun w(tag: String, msg: String, tr: Throwable?): Int

    fun e(tag: String, msg: String): Int

    fun e(tag: String, msg: String, tr: Throwable?): Int

    fun println(priority: Int, tag: String, msg: String): Int
}

/** Logcat 单条日志的长度上限（约 4 KB），超出部分 Logcat 会丢弃 */
private const val MAX_LOG_CONTENT = 4000

/**
 * 日志内容截断到 Logcat 能完整保存的长度，使 Logcat 与 UTrace 收到相同的文本
 */
fun String.formatLogContent(): String =
    if (length <= MAX_LOG_CONTENT) this else substring(0, MAX_LOG_CONTENT) + "…"
