/*
 * Submits one bitmap to the inherited input slot, either through shared memory or as a frame unit
 * named by INPUT_NAME, then processes it and returns the result code.
 */
package ai.frame

import android.graphics.Bitmap
import com.oplus.aiunit.core.FrameUnit

open class BitmapFrameProcessor(aiContext: AiContext) : FrameInputSlot(aiContext) {

    /**
     * Shorthand that always passes false for shareBitmap.
     */
    fun submitBitmap(bitmap: Bitmap, useShMem: Boolean): Int =
        submitBitmapFrame(bitmap, useShMem, false)

    fun submitBitmapFrame(
        bitmap: Bitmap,
        useShMem: Boolean,
        shareBitmap: Boolean
    ): Int {
        prepare()
        if (useShMem) {
            setSharedMemoryInput(bitmap, shareBitmap)
        } else {
            addFrameUnit(FrameUnit(bitmap, INPUT_NAME))
        }
        return process().resultCode()
    }

    companion object {
        private const val INPUT_NAME = "input_0"
    }
}
