package com.oplus.vfxsdk.naive.parse

import androidx.annotation.Keep
import com.oplus.vfxsdk.common.Uniform

/**
 * 系统uniform信息
 *
 * @property passIndex 序号
 * @property uniform uniform对象，参考：[Uniform]
 */
@Keep
data class SystemUniform(val passIndex: Int, val uniform: Uniform)
