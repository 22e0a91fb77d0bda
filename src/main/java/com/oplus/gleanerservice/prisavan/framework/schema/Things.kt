package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep
import app.extension.toJsonObject

/*
 * The kinds of structured things that Thing.parseByType reads from the extraction's
 * pic_class_multi_model_data: each keeps what the extraction gives under its fields and writes
 * itself back as JSON.
 */

/** A payment (order_payment); its channel is set from the page's app. */
@Keep
data class PayAction(
    val amount: String? = null,
    val transactionType: String? = null,
    val transactionStatus: String? = null,
    val merchant: String? = null,
    val transactionTime: String? = null,
    var paymentChannel: String? = null,
    val extraData: String? = null,
) : Order() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A hotel booking (order_hotel). */
@Keep
data class Hotel(
    val hotelName: String? = null,
    val address: String? = null,
    val checkInTime: String? = null,
    val checkOutTime: String? = null,
    val extraData: String? = null,
) : Order() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** Admission tickets (order_tickets). */
@Keep
data class Tickets(
    val ticketName: String? = null,
    val address: String? = null,
    val usageDate: String? = null,
    val extraData: String? = null,
) : Order() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A group buy (order_groupon). */
@Keep
data class GroupBuy(
    val productName: String? = null,
    val merchantName: String? = null,
    val price: String? = null,
    val couponCodes: String? = null,
    val validTime: String? = null,
    val extraData: String? = null,
) : Order() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A chat (chat_info). */
@Keep
data class Chat(
    val chatName: String? = null,
    val extraData: String? = null,
) : Thing() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A flight (travel_flight; its departure part). */
@Keep
data class Flight(
    val flightNumber: String? = null,
    val departureTime: String? = null,
    val departureLocation: String? = null,
    val arrivalTime: String? = null,
    val arrivalLocation: String? = null,
    val extraData: String? = null,
) : Thing() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A train ride (travel_train). */
@Keep
data class Train(
    val trainNumber: String? = null,
    val departureTime: String? = null,
    val departureLocation: String? = null,
    val arrivalTime: String? = null,
    val arrivalLocation: String? = null,
    val extraData: String? = null,
) : Thing() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** A car rental (travel_rentcar). */
@Keep
data class RentalCar(
    val carInfo: String? = null,
    val pickupTime: String? = null,
    val pickupAddress: String? = null,
    val returnTime: String? = null,
    val returnAddress: String? = null,
    val extraData: String? = null,
) : Thing() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}

/** Other travel (travel_common). */
@Keep
data class OtherTravel(
    val departureTime: String? = null,
    val departureLocation: String? = null,
    val arrivalLocation: String? = null,
    val extraData: String? = null,
) : Thing() {
    override fun getWriteString(): String? = toJsonObject()?.toString()
}
