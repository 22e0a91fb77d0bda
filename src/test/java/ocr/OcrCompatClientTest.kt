package ocr

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import app.ocr.OcrDetector
import com.oplus.ocrservice.OcrServiceHost
import mellarix.MellaRixClient
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The text boxes (OCR) and blocks (layout) of a bitmap, as the collect animation asks for them. */
@RunWith(RobolectricTestRunner::class)
class OcrCompatClientTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aiUnitGivesTheTextLinesOfTheBitmap() {
        val detector = OcrDetector(app, "ocr_detection").apply { setOcrType(1) }

        val result = OcrCompatClient(app, detector).recognize(page(), null)

        assertEquals(LINES, result!!.ocrResult.items.map { item -> item.rect.map { it.toInt() } })
    }

    @Test
    fun withoutTheUnitTheOcrServiceGivesThem() {
        val service = Robolectric.buildService(OcrServiceHost::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OcrServiceHost::class.java), service.onBind(Intent(OcrServiceHost.ACTION)))
        // a detector of a unit that the AI unit service lacks: the client falls back to the OCR service
        val client = OcrCompatClient(app, OcrDetector(app, "ocr_unit_missing"))

        val result = CompletableFuture.supplyAsync { client.recognizeInternal(page(), null, true, true, null) }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(LINES, result.get()!!.ocrResult.items.map { item -> item.rect.map { it.toInt() } })
    }

    @Test
    fun layoutGivesTheTextBlock() {
        val boxes = MellaRixClient(app).getLayoutInfo(page())!!

        assertEquals(listOf(listOf(20, 20, 300, 60)), boxes.map { listOf(it.rect.left, it.rect.top, it.rect.right, it.rect.bottom).map(Float::toInt) })
        assertEquals(listOf(0), boxes.map { it.labelId })
    }

    /** White, with two dark bars where a page has two lines of text. */
    private fun page(): Bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        for ((left, top, right, bottom) in listOf(listOf(20, 20, 300, 36), listOf(20, 44, 260, 60))) {
            for (x in left until right) for (y in top until bottom) setPixel(x, y, Color.BLACK)
        }
    }

    private companion object {
        val LINES = listOf(
            listOf(20, 20, 300, 20, 300, 36, 20, 36),
            listOf(20, 44, 260, 44, 260, 60, 20, 60),
        )
    }
}
