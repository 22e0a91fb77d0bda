/*
 * A replaceable wall-clock source: assigning currentTimeSource changes what getInstance returns to
 * every caller.
 */
package logutil

open class TimeSource {
    companion object {
        @JvmStatic
        @JvmName("getInstance")
        fun getInstance(): TimeSource = currentTimeSource

        @JvmField
        var currentTimeSource = TimeSource()
    }

    open fun currentTimeMillis(): Long = System.currentTimeMillis()
}
