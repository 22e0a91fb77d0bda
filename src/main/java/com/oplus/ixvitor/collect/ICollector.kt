/*
 * Base for collectors: each takes an In subtype and reports an Out subtype, or null, through a
 * callback with a status code such as SUCCEED or FAILED.
 */
package com.oplus.ixvitor.collect

import androidx.annotation.Keep

/**
 * 采集应用埋点的接口
 */
@Keep
abstract class ICollector<I: ICollector.In, O: ICollector.Out> {
    @Keep
    abstract class In
    @Keep
    abstract class Out
    companion object {
        /**
         * 采集成功
         */
        const val SUCCEED = 1

        /**
         * 采集失败
         */
        const val FAILED = -1
    }

    abstract fun collect(param: I, callBack: (statusCode: Int, result: O?) -> Unit)
}
