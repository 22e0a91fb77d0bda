/*
 * Declares a typed value that can be set directly with updateValue or animated toward an end value
 * through an ObjectAnimator, with start and end callbacks and a copy of the value.
 */
package com.oplus.vfxsdk.common.parameter

import android.animation.ObjectAnimator

/**
 * @des 参数对象
 *
 */
interface IParameter<T> {
    var value: T

    fun getAnimator(): ObjectAnimator

    fun setAnimStartListener(cb: () -> Unit)

    fun setAnimEndListener(cb: () -> Unit)

    fun updateValue(value: T)

    fun animate(endValue: T): IParameter<T>

    fun cancel()

    fun start()

    fun start(duration: Long)

    fun reset(): IParameter<T>

    @Throws(CloneNotSupportedException::class)
    fun copyValue(): T

    fun createAnimator(endValue: T): ObjectAnimator
}
