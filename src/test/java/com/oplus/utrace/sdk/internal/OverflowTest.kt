package com.oplus.utrace.sdk.internal

import com.oplus.utrace.lib.NodeID
import com.oplus.utrace.lib.UTraceRecordV2
import logutil.RateLimiter
import logutil.TimeSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverflowTest {
    private var now = 1_000_000L

    init {
        TimeSource.currentTimeSource = object : TimeSource() {
            override fun currentTimeMillis() = now
        }
    }

    @After
    fun restoreTime() {
        TimeSource.currentTimeSource = TimeSource()
    }

    @Test
    fun recordsPastTheLimitAreDroppedUntilTheNextInterval() {
        val overflow = Overflow(RateLimiter(2, 60_000L))
        val record = UTraceRecordV2("t1", NodeID("s_a", 0), null, "p", 1L, 0L, 0, "", 0, 0, 0, 0, emptyMap())
        assertEquals(listOf(false, false, true, true), List(4) { overflow.checkOverflow(record) })
        now += 60_000
        assertEquals(false, overflow.checkOverflow(record))
    }
}
