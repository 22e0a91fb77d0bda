package com.oplus.ixvitor.impl.tttaxi

import androidx.annotation.Keep

/**
 * TTTaxiDTO
 * @property state 状态码 (400=司机正在赶来, 500=行程中)
 * @property time 时间
 * @property distance 距离
 * @property plate 车牌
 */
@Keep
data class TTTaxiDTO(
    var state: Int? = null,
    var time: Int? = null,
    var distance: Int? = null,
    var plate: String? = null
) {

}
