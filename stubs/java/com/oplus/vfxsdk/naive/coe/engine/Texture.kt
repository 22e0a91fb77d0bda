// Stand-ins for the vendor effects renderer's textures (com.oplus.vfxsdk.naive.coe.engine), which no
// registry serves: a texture of a size on an engine, held by it until released; RenderTexture is one
// that a pass renders into. No pixels are kept: the renderer draws nothing.
package com.oplus.vfxsdk.naive.coe.engine

open class Texture(private val engine: RenderEngine, val width: Int, val height: Int) {
    init {
        engine.textures.add(this)
    }

    fun release() {
        engine.textures.remove(this)
    }
}

class RenderTexture(engine: RenderEngine, width: Int, height: Int) : Texture(engine, width, height)
