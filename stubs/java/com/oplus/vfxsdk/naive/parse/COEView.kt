// Stand-in for the vendor effects view (com.oplus.vfxsdk.naive.parse), which no registry serves and
// which is not rebuilt: a View that loads the named effect file from the app's assets into a
// COERenderer and keeps its settings; it draws nothing. The stand-in's effect file is JSON:
// {"passes": N, "animators": [{"id": 1, "name": "...", "length": ms}, ...]}.
package com.oplus.vfxsdk.naive.parse

import android.content.Context
import android.view.View
import com.oplus.vfxsdk.common.Animator
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo
import com.oplus.vfxsdk.naive.coe.engine.Texture
import org.json.JSONObject

class COEView(context: Context, val windowType: Int) : View(context) {

    @Volatile
    var renderer: COERenderer? = null
        private set

    var fps = 60

    var isRunning = false
        private set

    var autoStopWhenLock = true
        private set

    fun setAutoStopWhenLock(autoStop: Boolean) {
        autoStopWhenLock = autoStop
    }

    fun load(assetName: String) {
        val effect = JSONObject(context.assets.open(assetName).bufferedReader().use { it.readText() })
        val list = effect.getJSONArray("animators")
        val animators = (0 until list.length()).map {
            val anim = list.getJSONObject(it)
            Animator(Animator.Data(anim.getInt("id"), anim.getString("name"), anim.getLong("length")))
        }
        renderer = COERenderer(effect.getInt("passes"), animators)
    }

    fun start() {
        isRunning = true
    }

    /** A stopped view plays nothing: every animation is stopped and reports no end. */
    fun stop() {
        isRunning = false
        renderer?.stopAll()
    }

    fun createTexture(info: TexCreateInfo): Texture? =
        renderer?.let { Texture(it.engine, info.bitmap.width, info.bitmap.height) }

    fun onDestroy() {
        stop()
        renderer?.engine?.release()
        renderer = null
    }
}
