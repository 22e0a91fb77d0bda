/*
 * Holds a parameter's name, starting value and animation settings; duration and delay default to
 * 0.
 */
package com.oplus.vfxsdk.common.parameter

import android.animation.TimeInterpolator

data class Param<T>(
    var name: String,
    var defaultValue: T,
    var interpolator: TimeInterpolator,
    val duration: Long = 0,
    val delay: Long = 0,
    val ipol: String = "bezier"
)
