// Stand-in for the vendor effects renderer's animator (com.oplus.vfxsdk.common), which no registry
// serves: one named animation of an effect file with its length; it draws nothing, it reports its end
// on the main thread once its length has run from the position it was sought to.
package com.oplus.vfxsdk.common

import android.os.Handler
import android.os.Looper
import com.oplus.vfxsdk.common.api.IPlayer

class Animator(val data: Data) : IPlayer {

    /** What the effect file says of the animation: its id, name and length in ms. */
    data class Data(val id: Int, val name: String, val length: Long)

    enum class AnimMode

    private val handler = Handler(Looper.getMainLooper())
    private var endListener: AnimEndListener? = null
    private var position = 0L

    @Volatile
    var isPlaying = false
        private set

    private val endRunnable = Runnable {
        isPlaying = false
        position = 0
        endListener?.onAnimEnd()
    }

    fun setAnimEndListener(listener: AnimEndListener?) {
        endListener = listener
    }

    /** The next play starts this many ms into the animation. */
    fun seekTo(timeMillis: Long) {
        position = timeMillis.coerceIn(0, data.length)
    }

    fun play() {
        handler.removeCallbacks(endRunnable)
        isPlaying = true
        handler.postDelayed(endRunnable, data.length - position)
    }

    fun stop() {
        handler.removeCallbacks(endRunnable)
        isPlaying = false
    }
}
