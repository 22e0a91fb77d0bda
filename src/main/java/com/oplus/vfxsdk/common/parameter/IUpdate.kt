/*
 * Receives named value changes; by default the indexed variant ignores the channel data and index
 * and forwards to updateValue.
 */
package com.oplus.vfxsdk.common.parameter

import com.oplus.vfxsdk.common.ChannelData

/**
 * @des 更新参数接口
 */
interface IUpdate {
    fun updateValue(key: String, value: Any)

    fun updateValueIndex(channelData: ChannelData?, key: String, value: Any, index: Int = 0) {
        updateValue(key, value)
    }
}
