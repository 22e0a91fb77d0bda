/*
 * Holds one show ticket's extracted fields, such as the screenshot, show name, venue, seat, date
 * and times, and adds optional order details. The required string fields are read and written
 * through StringGsonAdapter with nullSafe = false, so that adapter also sees null values.
 * getWriteString builds the stored text: it turns the whole object into a JSON object with
 * toJsonObject, then adds orderInfo under its own key when it is present.
 */
package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep

import com.google.gson.annotations.JsonAdapter

import com.oplus.gleanerservice.prisavan.foundation.StringGsonAdapter

import org.json.JSONException

import app.extension.JsonExclude
import app.extension.toJson
import app.extension.toJsonObject

/**
 * *Movie、concert、theatre、drama* 等演出票
 */
@Keep
data class ShowTicket (
    /**
     * 电影票、演唱会门票、剧院戏票、话剧票、戏剧票
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val screenshot: String,
    /**
     * 电影名、演出名
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val showName: String,
    /**
     * 影院名称、剧院名称
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val showAddress: String,
    /**
     * 票价
     */
    val price: String? = null,
    /**
     * 座位区域
     */
    val seatZone: String? = null,
    /**
     * 座位，影院中排+座
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val seatInfo: String,
    /**
     * 演出日期
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val showDate: String,

    /**
     * 演出开始时间
     */
    @JsonAdapter(StringGsonAdapter::class, nullSafe = false)
    val showStartTime: String,

    /**
     * 演出结束时间
     */
    val showEndTime: String? = null,

    /**
     * 发放平台，开票机构
     */
    val distribution: String? = null,

    /**
     * 购票人
     */
    val customer: String? = null,

    /**
     * 联系方式
     */
    val contact: String? = null,

    /**
     * 用户提供的备注信息，通常是取票方式、取票号
     */
    val orderNote: String? = null,

    /**
     * 订单状态
     */
    val orderStatus: String? = null,

    /**
     * 订单基本信息
     */
    @JsonExclude
    val orderInfo: OrderInfo? = null,

    val extraData:String? = null


    ) : Order() {
    /**
     * JSON 字段名，订单基本信息
     */
    companion object {
        /**
         * The key that getWriteString writes orderInfo under. putOpt replaces any value already
         * stored under this key.
         */
        private const val FIELD_ORDER_INFO = "orderInfo"
    }

    /**
     * The annotation lets Java callers see the JSONException that org.json calls may throw. The
     * method returns null whenever toJsonObject returns null, and then nothing about orderInfo is
     * written.
     */
    @Throws(JSONException::class)
    override fun getWriteString(): String? {
        // The also block runs only when toJsonObject returned an object, and the let skips putOpt
        // when orderInfo is null. For example, a ticket whose orderInfo is null is stored exactly
        // as toJsonObject produced it.
        return this@ShowTicket.toJsonObject()?.also { json ->
            orderInfo?.let { json.putOpt(FIELD_ORDER_INFO, it.toJson()) }
        }?.toString()
    }

    /**
     * 订单基本信息
     */
    @Keep
    data class OrderInfo(
        val orderNo: String,
        val orderTime: String,
        val paymentTime: String,
    )
}
