package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity

/**
 * A bill the extraction found (data type 8): it is stored with the memory, nothing else writes it.
 */
@Keep
data class BillInfo(
    val amount: String? = null,
    /** "expenses" or "income". */
    val transactionType: String? = null,
    val transactionStatus: String? = null,
    val merchant: String? = null,
    val transactionTime: String? = null,
    var type: String = "payment_bill",
) : IEntity {
    override fun write(): Int = CalendarSchedule.CODE_SUCCESS

    override fun isValid(): Boolean = !amount.isNullOrEmpty()
}

/**
 * A food or drink order the extraction found (data type 7); it goes to the pickup card.
 */
@Keep
data class CaterOrderInfo(
    val pickupCode: String = "",
    val orderStatus: String = "",
    val orderTime: String = "",
    val merchantName: String = "",
    val brand: String = "",
    val productName: String = "",
    val drinkType: String = "",
    val drinkHot: String = "",
    /** Minutes ("15分钟") or an ISO time. */
    val waitTime: String = "",
    var type: String = "order_cater",
) : IEntity {
    override fun write(): Int = CalendarSchedule.CODE_SUCCESS

    override fun isValid(): Boolean = pickupCode.isNotEmpty()
}
