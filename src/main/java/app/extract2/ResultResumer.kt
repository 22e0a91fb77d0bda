package app.extract2

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Turns a one-shot result callback into a coroutine resume. Call it at most once, because a second
 * resume throws IllegalStateException.
 */
class ResultResumer(private val continuation: CancellableContinuation<SdkConfigHolder>) : (SdkConfigHolder) -> Unit {
    override fun invoke(result: SdkConfigHolder) {
        continuation.resume(result)
    }
}
