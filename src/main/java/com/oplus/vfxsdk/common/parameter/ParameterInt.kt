/*
 * An int parameter animated with ofInt from the current value to endValue, so each animated step
 * writes a whole number through ParameterIntProperty.
 */
package com.oplus.vfxsdk.common.parameter

import android.animation.ObjectAnimator

/**
 * @des int类型参数
 */
class ParameterInt(param: Param<Int>, update: IUpdate) :
    AbsParameter<Int>(param, update) {
    override fun createAnimator(endValue: Int): ObjectAnimator =
        ObjectAnimator.ofInt(
            this,
            ParameterIntProperty(),
            value,
            endValue
        )

    override fun copyValue(): Int = value
}
