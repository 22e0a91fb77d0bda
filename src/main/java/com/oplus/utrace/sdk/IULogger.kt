/*
 * Declares a log sink that extends LogPrinter with Logcat-style level methods returning Int, plus
 * deletion, upload, availability and release. ULog forwards each formatted message to an optional
 * instance, and its releaseLogger clears that reference before calling release.
 */
package com.oplus.utrace.sdk

import logutil.LogPrinter

/**
 * 日志打印接口
 */
interface IULogger : LogPrinter {

    /**
     * 删除日志
     */
    fun deleteLog()

    /**
     * 上传日志
     */
    fun upload(pushRawContent: String, listener: IUploadListener)

    /**
     * 日志是否可用
     */
    fun available(): Boolean

    /**
     * 释放日志写入
     */
    fun release()

    /**
     * Verbose methods carry no override, so LogPrinter does not declare them. When bypassLogcat is
     * true, ULog returns their Int result.
     */
    fun v(tag: String, msg: String): Int

    fun v(tag: String, msg: String, tr: Throwable?): Int

    override fun d(tag: String, msg: String): Int

    override fun d(tag: String, msg: String, tr: Throwable?): Int

    override fun i(tag: String, msg: String): Int

    override fun i(tag: String, msg: String, tr: Throwable?): Int

    override fun w(tag: String, msg: String): Int

    override fun w(tag: String, msg: String, tr: Throwable?): Int

    override fun e(tag: String, msg: String): Int

    override fun e(tag: String, msg: String, tr: Throwable?): Int

    /**
     * ULog passes priority through unchanged, so implementations receive Logcat priority values
     * such as Log.WARN.
     */
    override fun println(priority: Int, tag: String, msg: String): Int

}
