/*
 * Copies a Bitmap's width and height, in that order, into a new BitmapProperty.
 */
package app.extension

import android.graphics.Bitmap
import com.coloros.commons.extension.BitmapProperty

fun Bitmap.toBitmapProperty(): BitmapProperty {
    return BitmapProperty(this.width, this.height)
}
