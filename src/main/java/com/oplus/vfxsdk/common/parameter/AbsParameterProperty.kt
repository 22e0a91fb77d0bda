/*
 * Exposes a parameter's value as an animatable property: reads return the current value, and
 * writes call updateValue only when the value has changed.
 */
package com.oplus.vfxsdk.common.parameter

import android.util.Property

/**
 * @des 参数属性对象
 */
abstract class AbsParameterProperty<T : AbsParameter<V>, V>(type: Class<V>) :
    Property<T, V>(type, "Parameter") {
    final override fun get(parameter: T): V = parameter.value

    final override fun set(parameter: T, value: V) {
        if (parameter.value != value) {
            parameter.updateValue(value)
        }
    }
}
