/*
 * Captures the screen into a Bitmap through OplusScreenCapture, using a display capture when both
 * width and height are non-zero and a layer capture of one window otherwise. In both branches the
 * builder gets the crop and any excluded layers, a hardware buffer that reports secure layers is
 * dropped, and any other buffer is turned into a bitmap with asBitmap. Any Throwable along the way
 * is logged and gives a null result.
 */
package com.coloros.commons.compats

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.OplusWindowManager
import android.view.SurfaceControl
import com.coloros.commons.LogUtil
import com.oplus.screenshot.OplusScreenCapture

object ScreenCaptureCompat {
    fun captureBitmap(
        sourceCrop: Rect,
        width: Int,
        height: Int,
        excludeLayers: Array<SurfaceControl>?
    ): Bitmap? {
       return try {

           val screenCapture: OplusScreenCapture = OplusScreenCapture.getInstance()
            //用空快图接收Layer截屏或Display截屏结果
            var bitmap: Bitmap? = null
            // Example: 1080 by 2400 takes the display branch and sets that size; a width or height
            // of 0 takes the layer branch, which sets no size and uses a frame scale of 1.0 with
            // RGBA_8888 pixels instead.
            if (0 != width && 0 != height) {
                val displayCaptureArgs: OplusScreenCapture.DisplayCaptureArgs =
                    OplusScreenCapture.DisplayCaptureArgs.Builder(0).apply {
                        setSourceCrop(sourceCrop)
                        setSize(width, height)

                        excludeLayers?.let {
                            setExcludeLayers(excludeLayers)
                        }
                    }.build()
                val displayBuffer: OplusScreenCapture.ScreenshotHardwareBuffer? =
                    screenCapture.captureDisplay(displayCaptureArgs)
                val hwBuffer =
                    displayBuffer?.takeUnless { it.containsSecureLayers() }
                bitmap = hwBuffer?.asBitmap()

            } else {
                val oplusWindowManager = OplusWindowManager()
                val windowToken: SurfaceControl =
                    oplusWindowManager.getLongshotWindowByTypeForR(-1)

                val layerCaptureArgs: OplusScreenCapture.LayerCaptureArgs =
                    OplusScreenCapture.LayerCaptureArgs.Builder(windowToken).apply {
                        setSourceCrop(sourceCrop).setFrameScale(1.0f)
                        setPixelFormat(PixelFormat.RGBA_8888)
                        excludeLayers?.let {
                            setExcludeLayers(excludeLayers)
                        }
                    }.build()

                val layerBuffer: OplusScreenCapture.ScreenshotHardwareBuffer? =
                    screenCapture.captureLayers(layerCaptureArgs)
                val hwBuffer =
                    layerBuffer?.takeUnless { it.containsSecureLayers() }
                bitmap = hwBuffer?.asBitmap()
            }
        bitmap
       }catch (ex: Throwable){
           LogUtil.logErrorDetail("OplusSurfaceControl", "captureDisplay, captureDisplay failed: ${ex.message}")
           null
       }
    }
}
