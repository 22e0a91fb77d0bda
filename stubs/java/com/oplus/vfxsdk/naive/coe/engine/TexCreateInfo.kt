// Stand-in for the vendor effects renderer's texture description (com.oplus.vfxsdk.naive.coe.engine):
// the bitmap a texture is made from and how it is sampled.
package com.oplus.vfxsdk.naive.coe.engine

import android.graphics.Bitmap

class TexCreateInfo(val bitmap: Bitmap) {
    enum class WrapMode { CLAMP }

    enum class FilterMode { LINEAR }

    var isFlipY = false
    var wrapMode = WrapMode.CLAMP
    var filterMode = FilterMode.LINEAR
}
