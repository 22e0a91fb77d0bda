package com.coloros.commons.utils

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapUtilsTest {

    @Test
    fun onlyBlackOrFullyTransparentSamplesCountAsBlank() = runBlocking {
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLACK)
        bitmap.setPixel(0, 0, Color.TRANSPARENT)
        assertTrue(BitmapUtils.judgeBitmapTransparentOrBlack(bitmap, 10))
        bitmap.eraseColor(0xFF010101.toInt())
        assertFalse(BitmapUtils.judgeBitmapTransparentOrBlack(bitmap, 10))
        // A step larger than the bitmap fails the scaling and reads as not blank.
        bitmap.eraseColor(Color.BLACK)
        assertFalse(BitmapUtils.judgeBitmapTransparentOrBlack(bitmap, 50))
    }

    @Test
    fun scalingKeepsTheRatioAndTheLimits() = runBlocking {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        val byArea = BitmapUtils.compressBitmap(bitmap, 30_000L)!!
        assertEquals(200 to 150, byArea.width to byArea.height)
        assertSame(bitmap, BitmapUtils.compressBitmap(bitmap, 120_000L))
        val byBox = BitmapUtils.compressBitmap(bitmap, 100, 100)!!
        assertEquals(100 to 75, byBox.width to byBox.height)
    }
}
