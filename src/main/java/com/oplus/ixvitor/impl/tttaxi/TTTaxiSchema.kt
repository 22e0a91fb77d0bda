/*
 * Holds the raw text of a ride-hailing status as scraped, with state, time, distance and plate all
 * as strings. Its checks decide from the state text whether a record is usable, finished, changed
 * since the previous one, or still needs OCR to fill missing numbers. convertToDTO turns the text
 * into the numeric TTTaxiDTO.
 */
package com.oplus.ixvitor.impl.tttaxi

import androidx.annotation.Keep
import app.taxi.TaxiDataExtractor

/**
 * TTTaxiSchema
 * @property state 状态
 * @property time 时间
 * @property distance 距离
 * @property plate 车牌
 */
@Keep
data class TTTaxiSchema(
    val state: String? = null,
    var time: String? = null,
    var distance: String? = null,
    val plate: String? = null,
) {
    /**
     * 将状态由文字转为状态码
     */
    private fun convertStateToCode(state: String?): Int {
        // Any unmatched or null state gives 0, so the DTO's state is never null even when the text
        // is unknown.
        return when (state) {
            "司机正在赶来" -> 400
            "行程中" -> 500
            else -> 0  // 其他状态返回0
        }
    }

    /**
     * 转换为带状态码的DTO格式
     */
    fun convertToDTO(): TTTaxiDTO {
        // Parsing of the time and distance text is left to TaxiDataExtractor, and its results pass
        // straight into the DTO.
        val timeSeconds = TaxiDataExtractor.parseTimeToSeconds(time)
        val distanceMeters = TaxiDataExtractor.parseDistanceToMeters(distance)
        val stateCode = convertStateToCode(state)
        return TTTaxiDTO(
            state = stateCode,
            time = timeSeconds,
            distance = distanceMeters,
            plate = plate
        )
    }

    /**
     * 判断是否有效
     * 只关注：行程中、司机正在赶来
     */
    fun isValid(): Boolean {
        // All three text fields must be non-empty and the state must be one of the two tracked
        // states. For example, the in-trip state with an empty plate gives false.
        return !time.isNullOrEmpty() && !distance.isNullOrEmpty() && !plate.isNullOrEmpty()
                && (state == "行程中" || state == "司机正在赶来")
    }

    fun isFinish(): Boolean {
        return state == "订单已完成" || state == "订单已取消"
    }

    fun isStateChanged(preSchema: TTTaxiSchema?): Boolean {
        // Returns false when there is no previous schema or when either side is the no-data state,
        // so moves into or out of no-data never count as a change.
        return preSchema != null && state != "无数据" && preSchema.state != "无数据" && preSchema.state != state
    }

    /**
     * 判断是否需要 OCR 补充
     * 只关注：行程中、司机正在赶来
     */
    fun shouldUseOcr(): Boolean {
        val stateValid = state == "行程中" || state == "司机正在赶来"
        val dataComplete = !time.isNullOrEmpty() && !distance.isNullOrEmpty()
        // Returns true only for a tracked state whose time or distance is missing. The plate is
        // not checked here.
        return stateValid && !dataComplete
    }

    /**
     * 判断是否无数据状态
     */
    fun hasNoData(): Boolean {
        return state == "无数据"
    }
}
