/*
 * Sets the shape for records that are stored as strings and read back by type. Each subclass turns
 * itself into its storage text through getWriteString. parseByType goes the other way: it maps a
 * type tag to a concrete class and deserializes the text with jsonToBean. The tags written when
 * saving must match the tags in that table for a record to come back.
 */
package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep

import app.extension.jsonToBean

import com.coloros.commons.LogUtil

import org.json.JSONException

@Keep
abstract class Thing {

    /**
     * 附带的截图
     */
    val attachedPics: List<String> = emptyList()

    /**
     * Thing 转 JSON 用于存储的字符串
     * @return 存储字符串
     */
    @Throws(JSONException::class)
    abstract fun getWriteString(): String?

    companion object {
        private const val TAG = "Thing"
        const val NULL_ARRAY = "[]"

        /**
         * 按类型反序列化，根据传入的 [type] 将 [jsonObject] 转换为不同类型的数据，需要人工维护和添加新类型
         */
        fun parseByType(type: String, jsonObject: String): Thing? {
            // Tags are matched by exact, case-sensitive string equality. For example,
            // "order_movie" gives a ShowTicket and "travel_train" gives a Train. A result can
            // still be null if jsonToBean returns null.
            return when (type) {
                "order_movie" -> jsonObject.jsonToBean(ShowTicket::class.java)

                "order_hotel" -> jsonObject.jsonToBean(Hotel::class.java)
                "order_tickets" -> jsonObject.jsonToBean(Tickets::class.java)
                "order_payment" -> jsonObject.jsonToBean(PayAction::class.java)
                "order_groupon" -> jsonObject.jsonToBean(GroupBuy::class.java)
                "order_common" -> jsonObject.jsonToBean(OtherOrder::class.java)
                "common" -> jsonObject.jsonToBean(Other::class.java)
                "article_info" -> jsonObject.jsonToBean(Article::class.java)
                "chat_info" -> jsonObject.jsonToBean(Chat::class.java)
                "travel_flight" -> jsonObject.jsonToBean(Flight::class.java)
                "travel_train" -> jsonObject.jsonToBean(Train::class.java)
                "travel_rentcar" -> jsonObject.jsonToBean(RentalCar::class.java)
                "travel_common" -> jsonObject.jsonToBean(OtherTravel::class.java)
                else -> {
                    LogUtil.logErrorDetail(TAG, "unknown type: $type")
                    // An unknown tag is logged and returns null, so callers must handle a null
                    // Thing.
                    null
                }
            }
        }
    }
}
