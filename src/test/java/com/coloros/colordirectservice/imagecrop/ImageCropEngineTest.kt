package com.coloros.colordirectservice.imagecrop

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageCropEngineTest {

    @Test
    fun cropKeepsThePixelsInsideTheBoxesOnly() {
        val src = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val box = floatArrayOf(2f, 2f, 8f, 2f, 8f, 6f, 2f, 6f)
        val triangle = floatArrayOf(10f, 0f, 20f, 0f, 10f, 10f)

        val out = ImageCropEngine.getInstance().crop(src, arrayOf(box, triangle))!!

        assertEquals(20, out.width)
        assertEquals(10, out.height)
        assertEquals(Color.RED, out.getPixel(2, 2))
        assertEquals(Color.RED, out.getPixel(7, 5))
        assertEquals(0, out.getPixel(8, 6))
        assertEquals(0, out.getPixel(1, 1))
        assertEquals(Color.RED, out.getPixel(11, 1))
        assertEquals(0, out.getPixel(18, 8))
        assertEquals(Color.RED, src.getPixel(0, 0))
    }

    @Test
    fun noPointsGiveTheSourceBack() {
        val src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertSame(src, ImageCropEngine.getInstance().crop(src, emptyArray()))
    }
}
