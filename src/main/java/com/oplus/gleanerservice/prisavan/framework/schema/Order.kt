package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep

/**
 * A structured thing that is an order (show tickets, hotels, tickets, group buys, payments, other
 * orders).
 */
@Keep
abstract class Order : Thing()

/**
 * The seller of an [OtherOrder].
 */
@Keep
data class Seller(
    val name: String? = null,
    val address: String? = null,
    val contact: String? = null,
)

/**
 * The item an [OtherOrder] bought.
 */
@Keep
data class OrderedItem(
    val name: String? = null,
    val quantity: String? = null,
    val price: String? = null,
)
