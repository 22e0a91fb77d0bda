/*
 * Mutable options holding caps, an optional render thread name, and vrsLevel.
 */
package com.oplus.vfxsdk.naive.coe.model

data class COEOptions(
    var caps:Int = 0,

    /**
     * 自定义渲染线程名
     */
    var renderThreadName:String? = null,
    var vrsLevel: Int = 0

)
