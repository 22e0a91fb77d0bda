package com.oplus.smartanalysis.util

import hj.d1_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

fun <T> Flow<T>.obtain(
    scope: CoroutineScope = CoroutineScope(d1_2.c()),
    onStart: () -> Unit = {},
    onComplete: () -> Unit = {},
    onSuccess: (T) -> Unit = {},
    onFail: (Throwable) -> Unit = {}
) {
    // onComplete runs after every emitted value and after a failure. It does not run when the flow
    // finishes without error.
    this.onStart {
        onStart()
    }.catch {
        onFail(it)
        onComplete()
    }.onEach {
        onSuccess(it)
        onComplete()
    }.launchIn(scope)
}
