package logutil

/**
 * 限流器：每个 [intervalMillis] 时段内最多放行 [permits] 次
 */
class RateLimiter @JvmOverloads constructor(
    private val permits: Int = 10,
    private val intervalMillis: Long = 60_000L
) {
    private var windowStart = 0L
    private var count = 0

    @Synchronized
    fun allow(): Boolean {
        val now = TimeSource.getInstance().currentTimeMillis()
        if (now - windowStart >= intervalMillis) {
            windowStart = now
            count = 0
        }
        if (count >= permits) return false
        count++
        return true
    }
}
