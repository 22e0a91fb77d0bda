package app.coroutine

import cg.d_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import vf.o_2

/** completion 带有其他上下文时使用的 Continuation：首次恢复时以 receiver 调用 block，第二次恢复时返回结果。 */
class ContextCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?
) : d_2(completion, context) {
    var label = 0

    override fun invokeSuspend(result: Any?): Any? = when (label) {
        0 -> {
            // The label advances before block runs, so the next resume takes branch 1 and returns
            // its result; any further resume throws.
            label = 1
            o_2.b(result)
            block.invoke(receiver, this)
        }
        1 -> {
            label = 2
            o_2.b(result)
            result
        }
        else -> throw IllegalStateException("This coroutine had already completed")
    }
}
