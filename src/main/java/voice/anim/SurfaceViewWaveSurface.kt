/*
 * Creates a transparent SurfaceView drawn above the window and forwards its holder's create,
 * change and destroy events to a single WaveSurface.Callback. createView has to run before any
 * events arrive. release unregisters from the holder and drops both references, so no further
 * events are forwarded.
 */
package voice.anim

import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

/**
 * 波形绘制视图封装的SurfaceView的实现。
 *
 * */
class SurfaceViewWaveSurface : WaveSurface, SurfaceHolder.Callback {
    private var surfaceView : SurfaceView? = null
    private var callback: WaveSurface.Callback? = null
    override fun getView(): View? {
        return surfaceView
    }

    override fun release() {
        surfaceView?.holder?.removeCallback(this)
        surfaceView = null
        callback = null
    }

    override fun createView(parentView: ViewGroup) : View {
        val sv = SurfaceView(parentView.context)
        // Top z-order plus a transparent format let the wave composite over the content beneath
        // it.
        sv.setZOrderOnTop(true)
        sv.holder.setFormat(PixelFormat.TRANSPARENT)
        sv.holder.addCallback(this)
        surfaceView = sv
        return sv
    }

    override fun setCallback(callback: WaveSurface.Callback) {
        this.callback = callback
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        callback?.onSurfaceSizeChanged(holder.surface, width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Size is read from the holder's frame, because surfaceCreated passes none.
        val width = holder.surfaceFrame.width()
        val height = holder.surfaceFrame.height()
        callback?.onSurfaceAvailable(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        callback?.onSurfaceDestroyed(holder.surface)
    }
}
