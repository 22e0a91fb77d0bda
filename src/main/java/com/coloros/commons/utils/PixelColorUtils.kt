/*
 * Classifies an ARGB color as exactly black or exactly zero; both public methods give the same
 * answer.
 */
package com.coloros.commons.utils

import android.graphics.Color

object PixelColorUtils {
    @JvmStatic
    fun isBlackOrTransparentColor(color: Int): Boolean {
        return isBlackOrTransparentPixel(color)
    }

    /**
     * 检查ARGB8888格式的颜色值是否为纯黑色或完全透明
     * @param pixel ARGB8888格式颜色值
     * @return 如果是纯黑色(ARGB=0xFF000000)、完全透明(ARGB=0x00000000)或无效颜色(ARGB=0)，返回true；否则返回false
     */
    @JvmStatic
    fun isBlackOrTransparentPixel(pixel: Int): Boolean {
        // Only exact values match: semi-transparent black 0x80000000 and transparent white
        // 0x00FFFFFF both yield false.
        return when (pixel) {
            0,                      // 完全透明或无效颜色(0x00000000)
            Color.BLACK -> {        // 纯黑色(0xFF000000)
                true
            }

            else -> false
        }
    }
}
