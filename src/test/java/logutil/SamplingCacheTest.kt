package logutil

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SamplingCacheTest {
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
    fun rateLimiterAllowsItsPermitsPerInterval() {
        val limiter = RateLimiter(2, 1000L)
        assertEquals(listOf(true, true, false), List(3) { limiter.allow() })
        now += 999
        assertEquals(false, limiter.allow())
        now += 1
        assertEquals(listOf(true, true, false), List(3) { limiter.allow() })
    }

    @Test
    fun aTraceKeepsItsSamplingDecision() {
        val sampler = SamplingCache(RateLimiter(1, 1000L))
        assertEquals(true, sampler.shouldSample("t1"))
        assertEquals(false, sampler.shouldSample("t2"))
        assertEquals(true, sampler.shouldSample("t1"))
        now += 1000
        assertEquals(false, sampler.shouldSample("t2"))
        assertEquals(true, sampler.shouldSample("t3"))
    }
}
