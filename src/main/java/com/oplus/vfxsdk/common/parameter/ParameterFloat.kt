/*
 * A float parameter whose animator interpolates from the current value to endValue; copyValue can
 * return the value itself because Float is immutable.
 */
package com.oplus.vfxsdk.common.parameter

import android.animation.ObjectAnimator

/**
 * @des float类型参数
 */
class ParameterFloat(param: Param<Float>, update: IUpdate) :
    AbsParameter<Float>(param, update) {
    override fun createAnimator(endValue: Float): ObjectAnimator =
        ObjectAnimator.ofFloat(this, ParameterFloatProperty(), value, endValue)

    override fun copyValue(): Float = value
}
