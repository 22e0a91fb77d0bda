package com.oplus.utrace.sdk.internal

import com.oplus.utrace.lib.UTraceRecordV2
import logutil.LogFacade
import logutil.RateLimiter

/**
 * 溢出保护：每个时间段内超过上限的记录被丢弃，不再写入数据库
 */
internal class Overflow(private val limiter: RateLimiter = RateLimiter(3000, 60_000L)) {

    private var dropped = 0

    /** @return true 表示该记录溢出，应丢弃 */
    fun checkOverflow(record: UTraceRecordV2): Boolean {
        if (limiter.allow()) {
            if (dropped > 0) {
                LogFacade.warn("UTrace.Sdk.Overflow", "checkOverflow() dropped $dropped records")
                dropped = 0
            }
            return false
        }
        if (dropped++ == 0) {
            LogFacade.warn("UTrace.Sdk.Overflow", "checkOverflow() too many records, dropping from $record")
        }
        return true
    }
}
