/*
 * Posts lambdas to the shared collect handler thread after a delay, optionally tagged with a
 * token; the fixed tokens let groups of pending tasks be cancelled together.
 */
package camera

object DelayedRunner {

    val cloudDismissToken = Any()
    val collectToken = Any()
    val scheduleToken = Any()
    val resetToken = Any()
    val fileDismissToken = Any()
    val finishToken = Any()

    /**
     * Delays of 0 or less post with 0 ms, so the task still runs later on the handler thread and
     * never inline.
     */
    fun postDelayed(delayMillis: Long = 0L, token: Any? = null, runnable: () -> Unit) {
        if (delayMillis > 0) {
            CollectHandlerHolder.handler.postDelayed({
                runnable()
            }, token, delayMillis)
        } else {
            CollectHandlerHolder.handler.postDelayed({
                runnable()
            }, token, 0L)
        }
    }

}
