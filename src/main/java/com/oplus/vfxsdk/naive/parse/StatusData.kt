package com.oplus.vfxsdk.naive.parse

import androidx.annotation.Keep

/**
 * 状态元素信息。包含状态值和状态动效信息
 *
 * @property value 状态值
 * @property anim 状态动效信息
 */
@Keep
data class StatusData(val value: Any, val anim: Any)
