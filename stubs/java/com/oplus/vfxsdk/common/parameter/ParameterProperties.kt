// Stand-ins for the vendor effects renderer's parameter properties (com.oplus.vfxsdk.common.parameter):
// the animator properties of the tree's ParameterFloat / ParameterInt / ParameterFloatArray, on the
// tree's AbsParameterProperty; FloatArrayEvaluator is Android's own.
package com.oplus.vfxsdk.common.parameter

class ParameterFloatProperty : AbsParameterProperty<ParameterFloat, Float>(Float::class.java)

class ParameterIntProperty : AbsParameterProperty<ParameterInt, Int>(Int::class.java)

class ParameterFloatArrayProperty :
    AbsParameterProperty<ParameterFloatArray, FloatArray>(FloatArray::class.java)

typealias FloatArrayEvaluator = android.animation.FloatArrayEvaluator
