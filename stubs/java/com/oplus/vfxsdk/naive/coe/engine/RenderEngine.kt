// Stand-in for the vendor effects renderer's engine (com.oplus.vfxsdk.naive.coe.engine), which no
// registry serves: it renders nothing; it keeps the textures made on it, so that they are released
// with it.
package com.oplus.vfxsdk.naive.coe.engine

import java.util.concurrent.CopyOnWriteArraySet

class RenderEngine {
    internal val textures = CopyOnWriteArraySet<Texture>()

    fun release() {
        textures.forEach { it.release() }
    }
}
