// Stand-in for the vendor effects renderer (com.oplus.vfxsdk.naive.parse), which no registry serves and
// which is not rebuilt: it holds the passes and animations that the loaded effect file names, keeps the
// parameters set on each pass, and plays an animation by reporting its end after its length. It
// draws nothing.
package com.oplus.vfxsdk.naive.parse

import com.oplus.vfxsdk.common.AnimEndListener
import com.oplus.vfxsdk.common.Animator
import com.oplus.vfxsdk.naive.coe.engine.BaseRenderer
import com.oplus.vfxsdk.naive.coe.engine.RenderEngine
import com.oplus.vfxsdk.naive.coe.engine.RenderPass

class COERenderer internal constructor(passCount: Int, animators: List<Animator>) : BaseRenderer() {
    val engine = RenderEngine()
    private val passes = List(passCount) { RenderPass() }

    init {
        this.animators = HashMap(animators.associateBy { it.data.name })
    }

    fun getPass(index: Int): RenderPass? = passes.getOrNull(index)

    /** A pass that the effect file does not have takes no parameters. */
    fun setParameter(passIndex: Int, name: String, value: Any) {
        getPass(passIndex)?.setParameter(name, value)
    }

    fun setAnimEndListener(key: String, cb: () -> Unit) {
        animators?.get(key)?.setAnimEndListener(AnimEndListener(cb))
    }

    /** time is in seconds from the animation's start. */
    fun seekAnimTo(key: String, time: Float) {
        animators?.get(key)?.seekTo((time * 1000).toLong())
    }

    fun playAnim(key: String) {
        animators?.get(key)?.play()
    }

    internal fun stopAll() {
        animators?.values?.forEach { it.stop() }
    }
}
