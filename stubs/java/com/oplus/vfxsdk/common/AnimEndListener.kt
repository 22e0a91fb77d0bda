// Stand-in for the vendor effects renderer's end-of-animation callback (com.oplus.vfxsdk.common).
package com.oplus.vfxsdk.common

fun interface AnimEndListener {
    fun onAnimEnd()
}
