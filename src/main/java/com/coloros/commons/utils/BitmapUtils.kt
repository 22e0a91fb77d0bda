/*
 * Scales, encodes and inspects Bitmaps off the main thread: every suspend function switches to
 * Dispatchers.IO, logs through LogUtil and turns any Throwable into a logged null, or false,
 * instead of rethrowing. The two scaling overloads differ only in their limit, a bounding box or a
 * total pixel count, and both resample with filtering. The encoding overload returns raw
 * compressed bytes, and the transparency check downsamples without filtering before testing each
 * remaining pixel.
 */
package com.coloros.commons.utils

import android.graphics.Bitmap
import com.coloros.commons.LogUtil
import app.extension.toBitmapProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.sqrt

object BitmapUtils {
    private const val TAG = "BitmapUtils"

    /**
     * 将bitmap压缩成字节数组
     *
     * @param format compressFormat
     * @param quality quality
     * @return ByteArray?
     */
    suspend fun compressBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                // use closes the stream even if compress throws; the boolean result of compress is
                // not checked, so the array is whatever was written.
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    bitmap.compress(format, quality, byteArrayOutputStream)
                    val byteArray = byteArrayOutputStream.toByteArray()
                    LogUtil.logDebug(TAG, "compressBitmap, end, byteArraySize=${byteArray.size}")
                    byteArray
                }
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable(TAG, "compressBitmap, error", t)
                null
            }
        }
    }

    /**
     * 最大的宽高不能超过maxWidth x maxHeight来对缩放Bitmap
     *
     * @param maxWidth Int
     * @param maxHeight Int
     * @return Bitmap?
     */
    suspend fun compressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                val originWidth = bitmap.width
                val originHeight = bitmap.height
                // The smaller ratio wins, so both sides fit the box with the aspect ratio kept:
                // 2000x1000 into 1000x1000 gives min(0.5, 1.0) = 0.5 and 1000x500. Scale can
                // exceed 1, so a 500x500 image is enlarged to 1000x1000.
                val scale = min(maxWidth / originWidth.toFloat(), maxHeight / originHeight.toFloat())
                // toInt truncates toward zero, so a side can end up one pixel under the exact
                // product.
                val newWidth = (originWidth * scale).toInt()
                val newHeight = (originHeight * scale).toInt()
                LogUtil.logDebug(TAG, "compressBitmap, start, originWidth=$originWidth, originHeight=$originHeight," +
                        " newWidth=$newWidth, newHeight=$newHeight")
                val compressedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                LogUtil.logDebug(TAG, "compressBitmap, end")
                compressedBitmap
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable(TAG, "compressBitmap, error", t)
                null
            }
        }
    }

    /**
     * 最大的图片大小不能超过maxArea来对bitmap进行缩放
     *
     * @param maxArea 最大的像素数量
     * @return Bitmap?
     */
    suspend fun compressBitmap(bitmap: Bitmap, maxArea: Long): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                val originWidth = bitmap.width
                val originHeight = bitmap.height
                // Area grows with the square of the side ratio, hence sqrt: 4000x3000 = 12,000,000
                // pixels with maxArea 3,000,000 gives sqrt(0.25) = 0.5 and 2000x1500.
                val scale = sqrt(maxArea.toFloat() / (originWidth * originHeight))
                if (scale >= 1) {
                    // scale >=1说明原图的分辨率不大于maxArea，不需要进行压缩
                    LogUtil.logDebug(TAG, "compressBitmap, scale=$scale, return origin bitmap")
                    // The input instance itself is returned, so the result may be the very object
                    // passed in.
                    bitmap
                } else {
                    val newWidth = (originWidth * scale).toInt()
                    val newHeight = (originHeight * scale).toInt()
                    LogUtil.logDebug(
                        TAG,
                        "compressBitmap, start, originWidth=$originWidth, originHeight=$originHeight, " +
                                "scale=$scale, newWidth=$newWidth, newHeight=$newHeight"
                    )
                    val compressedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                    LogUtil.logDebug(TAG, "compressBitmap, end, compressBitmapProperty=${compressedBitmap.toBitmapProperty()}")
                    compressedBitmap
                }
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable(TAG, "compressBitmap, error", t)
                null
            }
        }
    }

    /**
     * 抽样判断bitmap是否为纯透明或黑色bitmap
     *
     * @param scaleSize 每隔多少个像素采样
     * @return Boolean
     */
    suspend fun judgeBitmapTransparentOrBlack(bitmap: Bitmap, scaleSize: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Dividing each side by scaleSize without filtering keeps about one pixel per
                // scaleSize-by-scaleSize block; 1080x2400 with scaleSize 10 checks 108x240 pixels.
                // A scaleSize of zero or one larger than a side makes the division or
                // createScaledBitmap throw, and the catch reports false.
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap, bitmap.width / scaleSize, bitmap.height / scaleSize, false
                )
                for (i in 0 until scaledBitmap.width) {
                    for (j in 0 until scaledBitmap.height) {
                        val color = scaledBitmap.getPixel(i, j)
                        if (!PixelColorUtils.isBlackOrTransparentColor(color)) {
                            // The first pixel that is neither black nor transparent stops the scan
                            // and returns false from the whole withContext block.
                            return@withContext false
                        }
                    }
                }
                true
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable(TAG, "judgeBitmapTransparentOrBlack, error", t)
                false
            }
        }
    }
}
