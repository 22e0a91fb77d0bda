package app.coroutine

import app.coroutine.a_2

/** 返回表示协程已挂起的标记值。 */
fun suspendedValue(): Any? = a_2.COROUTINE_SUSPENDED
