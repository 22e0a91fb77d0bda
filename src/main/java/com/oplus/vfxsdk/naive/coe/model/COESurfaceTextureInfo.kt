/*
 * Mutable holder that bundles a texture and its name, its SurfaceTexture and Surface, a transform
 * matrix, and the listeners and canvas filter attached to them.
 */
package com.oplus.vfxsdk.naive.coe.model

import android.graphics.DrawFilter
import android.graphics.SurfaceTexture
import android.view.Surface

import com.oplus.vfxsdk.naive.coe.api.IDrawCanvas
import com.oplus.vfxsdk.naive.coe.api.ISurfaceTextureFrame
import com.oplus.vfxsdk.naive.coe.engine.Texture

class COESurfaceTextureInfo {
    var isSurfaceCanvas:Boolean = false

    var texture: Texture? = null
    var textureName = ""

    var surfaceTexture: SurfaceTexture? = null
    var surface:Surface? = null

    /**
     * Sized for a 4x4 matrix, the 16-float layout that SurfaceTexture.getTransformMatrix fills.
     */
    var stMatrix = FloatArray(16)

    var onFrameAvailableListener: SurfaceTexture.OnFrameAvailableListener? = null
    var surfaceTextureFrameListener:ISurfaceTextureFrame? = null
    var drawCanvasListener:IDrawCanvas? = null
    var canvasFilter: DrawFilter? = null
}
