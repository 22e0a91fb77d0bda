/*
 * Resumes a continuation with a value only while it is still active, so a cancelled or already
 * completed one is left alone.
 */
package app.extension

import com.coloros.commons.LogUtil
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    try {
        if (isActive) {
            resume(value)
        }
    } catch (throwable: Throwable) {
        LogUtil.logErrorThrowable("CancellableContinuationExtension", "resumeIfActive, error", throwable)
    }
}
