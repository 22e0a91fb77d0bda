@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/** 创建未拦截的 Continuation，首次恢复时以 receiver 调用本函数。 */
@Suppress("UNCHECKED_CAST")
fun <R, T> ((R, Continuation<T>) -> Any?).createUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // A BaseContinuationImpl builds its own continuation through create; anything else is
    // wrapped to run with receiver on first resume.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        // 按 completion 的上下文选择包装类
        val context = probeCompletion.context
        // This is an identity check against EmptyCoroutineContext; every other context goes to
        // ContextCoroutine.
        if (context === EmptyCoroutineContext) {
            EmptyContextCoroutine(
                probeCompletion as Continuation<Any?>,
                this as (Any?, Continuation<Any?>) -> Any?,
                receiver
            )
        } else {
            ContextCoroutine(
                probeCompletion as Continuation<Any?>,
                context,
                this as (Any?, Continuation<Any?>) -> Any?,
                receiver
            )
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
