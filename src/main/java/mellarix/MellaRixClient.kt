package mellarix

import log.AiLog
import ai.frame.BitmapFrameProcessor
import ai.frame.FrameOutputSlot
import android.content.Context
import android.graphics.Bitmap
import ai.layout.LayoutEngineImpl
import ocr.boxes.BoxItem
import ocr.boxes.BoxResult
import ai.client.AbstractEngineClient

/**
 * Flags reach the engine as the strings "true" or "false". Returns null when submitBitmap fails,
 * no output is produced, or BoxResult.parse yields null.
 */
class MellaRixClient(context: Context) :
    AbstractEngineClient<BitmapFrameProcessor, FrameOutputSlot>(
        context,
        LayoutEngineImpl(context),
        "MellaRixClient"
    ) {

    companion object StringType {
    }

    fun getLayoutInfo(
        bitmap: Bitmap,
        adaptiveFix: Boolean = false,
        exportIf: Boolean = false
    ): List<BoxItem>? {
        AiLog.log(TAG, "getLayoutInfo()")
        val output = runTask(object : Callback<FrameOutputSlot> {
            override fun run(): FrameOutputSlot? {
                val slot = engine().createInputSlot()
                val processor = slot as BitmapFrameProcessor
                processor.setParam(
                    "adaptiveFixConfThresholds",
                    adaptiveFix.toString()
                )
                processor.setParam("exportIf", exportIf.toString())
                // Detection runs only when submitBitmap returns 0. Any other code leaves
                // outputSlot null, so the method returns null.
                val ret = processor.submitBitmap(bitmap, true)
                var outputSlot: FrameOutputSlot? = null
                if (ret == 0) {
                    outputSlot = engine().createOutputSlot()
                    engine().process(processor, outputSlot)
                }
                return outputSlot
            }
        })
        val result =  output?.result
        AiLog.log(TAG, "getLayoutInfo = $result")
        if (result != null) {
            return BoxResult.parse(result)?.groupRects
        }
        return null
    }

}
