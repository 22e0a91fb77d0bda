/*
 * Runs a receiver-taking function as a coroutine step under an explicit context. invokeSuspend
 * advances label from 0 to 1 to 2.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** completion 带有其他上下文时使用的 Continuation：首次恢复时以 receiver 调用 block，第二次恢复时返回结果。 */
class ContextCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?
) : ContinuationImpl(completion, context) {
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            // A failed first resume rethrows here, so block never runs. Block's return value,
            // possibly the suspended marker, becomes this step's result.
            result.getOrThrow()
            block.invoke(receiver, this)
        }
        1 -> {
            label = 2
            result.getOrThrow()
        }
        else -> throw IllegalStateException("This coroutine had already completed")
    }
}
