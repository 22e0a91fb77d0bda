/*
 * Turns an ICollector's callback-style collect into a suspend call. It returns the result the
 * collector passes to its callback, or null if collect throws. It gives up by throwing when the
 * timeout passes.
 */
package com.oplus.ixvitor.collect

import app.launch.ObserveLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

object CollectHelper {
    @JvmStatic
    suspend fun <I: ICollector.In, O : ICollector.Out> collectWithTimeout(
        collector: ICollector<I, O>, input: I, timeoutMillis: Long = 5000L
    ): O? {
        ObserveLog.debug("CollectHelper", "extract")
        // If no result arrives within timeoutMillis (default 5000 ms), withTimeout throws
        // TimeoutCancellationException instead of returning null.
        return withTimeout(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        collector.collect(input) { _, result -> continuation.resume(result) }
                    } catch (e: Throwable) {
                        // The isActive check stops a resume after the coroutine has already been
                        // resumed or cancelled by the timeout.
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
            }
        }
    }
}
