/*
 * Per-mode screenshot support as ints: normal and long default to 1, and area defaults to 0.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class ScreenshotSwitch(
    // 是否支持普通截图
    var screenshotNormal: Int = 1,
    // 是否支持长截屏
    var screenshotLong: Int = 1,
    // 是否支持区域截屏
    var screenshotArea: Int = 0
)
