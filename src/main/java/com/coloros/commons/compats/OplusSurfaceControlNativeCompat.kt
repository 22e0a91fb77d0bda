/*
 * Takes a screenshot by one of three paths chosen from the version checks: above V it runs
 * ScreenCaptureCompat.captureBitmap on the IO dispatcher and waits for it, above T it calls
 * AboveTScreenCapture.capture, and otherwise LegacyScreenCapture.captureScreenshot. The V path
 * ignores maxLayer and rotation but forwards excludeLayers, while the other two paths ignore
 * excludeLayers.
 */
package com.coloros.commons.compats

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.SurfaceControl
import com.coloros.commons.LogUtil
import com.coloros.commons.VersionUtil
import compaterror.CompatException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import legacyscreen.LegacyScreenCapture
import screencapture.AboveTScreenCapture

object OplusSurfaceControlNativeCompat {
    @JvmStatic
    @Throws(CompatException::class)
    fun screenshot(
        sourceCrop: Rect?,
        width: Int,
        height: Int,
        maxLayer: Int,
        rotation: Int,
        excludeLayers: Array<SurfaceControl>?
    ): Bitmap? = if (VersionUtil.isOverV()) {
        LogUtil.logDebug("OplusSurfaceControlNativeCompat", "screenshot, isOverV")
        var realBitmap: Bitmap? = null
        // runBlocking keeps the calling thread waiting until the IO job finishes, which is what
        // guarantees realBitmap holds the capture result when it is read on the last line of this
        // branch.
        runBlocking {
            val job = async(Dispatchers.IO) {
                (sourceCrop ?: Rect()).let { crop ->
                    realBitmap = ScreenCaptureCompat.captureBitmap(
                        crop,
                        width,
                        height,
                        excludeLayers
                    )
                }
            }
            job.await()
        }
        realBitmap
    } else if (VersionUtil.isAboveT())  {
        LogUtil.logDebug("OplusSurfaceControlNativeCompat", "screenshot, isAboveT")
        // sourceCrop is passed through unchanged here, null included; only the V path replaces a
        // null crop with an empty Rect.
        AboveTScreenCapture.capture(
            sourceCrop,
            width,
            height,
            maxLayer,
            rotation
        )
    } else {
        LogUtil.logDebug("OplusSurfaceControlNativeCompat", "screenshot")
        LegacyScreenCapture.captureScreenshot(
            sourceCrop, width, height, maxLayer, rotation
        )
    }
}
