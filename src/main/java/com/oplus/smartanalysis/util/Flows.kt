/*
 * Kotlin flow helpers. obtain collects a flow in a scope, on the main dispatcher by default, and
 * routes start, each value and upstream errors to callbacks.
 */
package com.oplus.smartanalysis.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

fun <T> Flow<T>.obtain(
    scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    onStart: () -> Unit = {},
    onComplete: () -> Unit = {},
    onSuccess: (T) -> Unit = {},
    onFail: (Throwable) -> Unit = {}
) {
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

/**
 * Runs block on the IO dispatcher and returns at once.
 */
fun io(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch(block = block)
