/*
 * Runs the same two-resume state machine as ContextCoroutine for completions whose context is the
 * empty context. It builds on RestrictedContinuationImpl, so no context is passed in.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/** completion 的上下文为空上下文时使用的 Continuation：首次恢复时以 receiver 调用 block，第二次恢复时返回结果。 */
class EmptyContextCoroutine(
    completion: Continuation<Any?>,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?
) : RestrictedContinuationImpl(completion) {
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            result.getOrThrow()
            block.invoke(receiver, this)
        }
        1 -> {
            label = 2
            // On the second resume, block's eventual value is returned to the caller, or its
            // failure is rethrown. Label 2 makes any later resume throw.
            result.getOrThrow()
        }
        else -> throw IllegalStateException("This coroutine had already completed")
    }
}
