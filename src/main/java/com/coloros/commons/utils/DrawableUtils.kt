package com.coloros.commons.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import app.prisavan.BitmapUtils
import com.coloros.commons.R

object DrawableUtils {

    /**
     * An app icon of any size as a list row shows it: drawn onto a square bitmap of
     * app_icon_size_in_list. A missing drawable gives a transparent square of that size.
     */
    @JvmStatic
    fun getDrawableForPrefrenceUse(context: Context, drawable: Drawable?): Drawable {
        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size_in_list)
        val bitmap = BitmapUtils.drawableToBitmap(drawable ?: ColorDrawable(Color.TRANSPARENT), size, size)
        return BitmapDrawable(context.resources, bitmap)
    }
}
