package com.coloros.commons

/** A debug log under another name: [LogUtil.logDebug]. */
object Logger {
    @JvmStatic
    fun d(tag: String, info: String) = LogUtil.logDebug(tag, info)
}
