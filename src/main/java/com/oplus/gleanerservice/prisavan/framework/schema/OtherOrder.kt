/*
 * OtherOrder holds an order's name, address, price, times, coupon codes, status, seller and
 * ordered item, and turns itself into a JSON string for storage. getWriteString starts from the
 * object's JSON form, then sets the seller and ordered item under fixed keys, and returns null
 * when no JSON object is built.
 */
package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep
import app.extension.toJson
import app.extension.toJsonObject
import com.google.gson.annotations.JsonAdapter
import com.oplus.gleanerservice.prisavan.foundation.StringGsonAdapter

@Keep
data class OtherOrder(
    @JsonAdapter(value = StringGsonAdapter::class, nullSafe = false)
    val orderName: String,

    val orderAddress: String? = null,

    val orderPrice: String? = null,

    val orderTime: String? = null,

    val validTime: String? = null,

    val couponCodes: String? = null,

    val orderStatus: String? = null,

    val seller: Seller? = null,

    val orderedItem: OrderedItem? = null,

    val extraData: String? = null
) : Order() {

    companion object {
        private const val FIELD_SELLER = "seller"
        private const val FIELD_ORDER_ITEM = "orderedItem"
    }

    override fun getWriteString(): String? = toJsonObject()?.run {

        seller?.let { putOpt(FIELD_SELLER, it.toJson()) }
        orderedItem?.let { putOpt(FIELD_ORDER_ITEM, it.toJson()) }

        toString()
    }
}
