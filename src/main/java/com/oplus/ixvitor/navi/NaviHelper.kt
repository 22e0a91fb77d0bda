/*
 * Turns a callback-based INavigator into a suspend call with a timeout. navigate runs on IO in its
 * own scope, the first callback output resumes the caller, and an exception yields null.
 */
package com.oplus.ixvitor.navi

import app.launch.ObserveLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

object NaviHelper {

    /**
     * 执行导航并等待结果
     * @param navigator 具体的实现类
     * @param input 输入参数
     * @param timeoutMillis 超时时间
     */
    @JvmStatic
    suspend fun <I : INavigator.In, O : INavigator.Out> navigateWithTimeout(navigator: INavigator<I, O>, input: I, timeoutMillis: Long): O? {
        ObserveLog.debug("NaviHelper", "navigate: ${navigator.javaClass.getSimpleName()}")
        // On expiry withTimeout throws rather than returning null, and the launched job is
        // cancelled.
        return withTimeout(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                val job = CoroutineScope(Dispatchers.IO).launch {
                    try {
                        navigator.navigate(input) { output ->
                            continuation.resume(output)
                        }
                    } catch (e: Throwable) {
                        ObserveLog.errorWithThrowable("NaviHelper", "Navigation failed", e)
                        // The isActive check avoids a second resume when the exception comes after
                        // the callback or the timeout.
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
                continuation.invokeOnCancellation { job.cancel() }
            }
        }
    }
}
