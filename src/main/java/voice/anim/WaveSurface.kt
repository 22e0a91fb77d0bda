/*
 * Hides which view hosts the wave drawing, reporting its Surface lifecycle and size through
 * Callback.
 */
package voice.anim

import android.view.Surface
import android.view.View
import android.view.ViewGroup

/**
 * 波形绘制视图封装。
 *
 * */
interface WaveSurface {
    /**
     * Told when the surface becomes usable, is resized or goes away.
     */
    interface Callback {
        fun onSurfaceAvailable(surface : Surface, width: Int, height: Int)
        fun onSurfaceDestroyed(surface: Surface)
        fun onSurfaceSizeChanged(surface: Surface, width: Int, height: Int)
    }

    fun getView() : View?

    fun setCallback(callback: Callback)

    fun createView(parentView: ViewGroup): View

    fun release()
}
