package logutil

import android.util.LruCache

/**
 * 日志采样：每条 Trace 第一次出现时决定是否采样（按 [limiter] 限流），之后同一 Trace 沿用该决定，
 * 使被采样的 Trace 的日志完整
 */
class SamplingCache @JvmOverloads constructor(
    private val limiter: RateLimiter = RateLimiter(5, 1000L),
    maxTraces: Int = 64
) {
    private val decisions = LruCache<String, Boolean>(maxTraces)

    fun shouldSample(traceID: String): Boolean = synchronized(decisions) {
        decisions[traceID] ?: limiter.allow().also { decisions.put(traceID, it) }
    }
}
