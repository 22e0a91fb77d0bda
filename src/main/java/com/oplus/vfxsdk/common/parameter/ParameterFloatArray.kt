/*
 * A float-array parameter animated through FloatArrayEvaluator from the current array to endValue.
 * copyValue clones the array, so a snapshot stays unchanged when the parameter's array is later
 * modified in place.
 */
package com.oplus.vfxsdk.common.parameter

import android.animation.ObjectAnimator

/**
 * @des float数组类型参数
 */
class ParameterFloatArray(param: Param<FloatArray>, update: IUpdate) :
    AbsParameter<FloatArray>(param, update) {
    override fun createAnimator(endValue: FloatArray): ObjectAnimator =
        ObjectAnimator.ofObject(
            this,
            ParameterFloatArrayProperty(),
            FloatArrayEvaluator(),
            value,
            endValue
        )


    @Throws(CloneNotSupportedException::class)
    override fun copyValue(): FloatArray = value.clone()
}
