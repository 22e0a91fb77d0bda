// Stand-in for one pass of the vendor effects renderer (com.oplus.vfxsdk.naive.coe.engine): it keeps
// the parameters set on it and the texture it renders into.
package com.oplus.vfxsdk.naive.coe.engine

class RenderPass {
    val parameters = HashMap<String, Any>()

    var renderTexture: RenderTexture? = null
        private set

    fun setRenderTexture(texture: RenderTexture) {
        renderTexture = texture
    }

    fun setParameter(name: String, value: Any) {
        parameters[name] = value
    }
}
