// Stand-in for the vendor effects renderer's layer base (com.oplus.vfxsdk.naive.coe.engine): a layer's
// animators by name.
package com.oplus.vfxsdk.naive.coe.engine

import com.oplus.vfxsdk.common.Animator

open class BaseRenderer {
    var animators: HashMap<String, Animator>? = null
}
