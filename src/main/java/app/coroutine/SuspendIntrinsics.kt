package app.coroutine

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** 返回表示协程已挂起的标记值。 */
fun suspendedValue(): Any? = COROUTINE_SUSPENDED
