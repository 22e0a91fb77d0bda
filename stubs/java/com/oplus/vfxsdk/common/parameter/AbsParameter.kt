// Stand-in for the vendor effects renderer's parameter base (com.oplus.vfxsdk.common.parameter), the
// members that the tree's ParameterFloat / ParameterInt / ParameterFloatArray and AbsParameterProperty
// use: the current value, starting at the param's default, handed to the IUpdate under the param's
// name on each update.
package com.oplus.vfxsdk.common.parameter

import android.animation.ObjectAnimator

abstract class AbsParameter<T>(val param: Param<T>, private val update: IUpdate) {
    var value: T = param.defaultValue
        private set

    fun updateValue(value: T) {
        this.value = value
        update.updateValue(param.name, value as Any)
    }

    abstract fun createAnimator(endValue: T): ObjectAnimator

    abstract fun copyValue(): T
}
