/*
 * Immutable record of one captured payment, plus a builder that fills it field by field. Each
 * setter stores its argument and returns the same builder, so calls chain in any order, and a
 * repeated setter keeps the last value. build() passes the current values into a new PaymentData
 * without resetting them, so one builder can produce several records. Fields left unset default to
 * empty strings, a zero collectTime, a null paymentMethod and the category "other".
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.payment

import androidx.annotation.Keep

@Keep
data class PaymentData(
    val appName: String,
    val packageName: String,
    val activityName: String,
    val collectTime: Long,
    val paymentTime: String,
    val recipient: String,
    val price: String,
    val paymentStatus: String,
    val paymentMethod: String?,
    val paymentChannel: String,
    val screenshot: String,
    val transactionType: String,
    val remark: String,
    val orderNumber: String,
    val refundPrice: String,
    val refundTime: String,
    val category: String,
) {
    /**
     * Holds mutable state across calls. Nothing here checks that required fields were set before
     * build().
     */
    class Builder {
        private var appName: String = ""
        private var packageName: String = ""
        private var activityName: String = ""
        /**
         * Stays 0 unless setCollectTime is called. It is a Long while paymentTime and refundTime
         * are strings.
         */
        private var collectTime: Long = 0
        private var paymentTime: String = ""
        private var recipient: String = ""
        private var price: String = ""
        private var paymentStatus: String = ""
        /**
         * The only nullable field. It remains null unless setPaymentMethod is called, and that
         * setter accepts only a non-null String.
         */
        private var paymentMethod: String? = null
        private var paymentChannel: String = ""
        private var screenshot: String = ""
        private var transactionType: String = ""
        private var remark: String = ""
        private var orderNumber: String = ""
        private var refundPrice: String = ""
        private var refundTime: String = ""
        /**
         * The one field whose default is not empty, so a record built without setCategory reports
         * "other".
         */
        private var category: String = "other"

        fun setPackageName(packageName: String) = apply { this.packageName = packageName }

        fun setActivityName(activityName: String) = apply { this.activityName = activityName }

        fun setPrice(price: String) = apply { this.price = price }

        fun setOrderNumber(orderNumber: String) = apply { this.orderNumber = orderNumber }

        fun setAppName(appName: String) = apply { this.appName = appName }

        fun setCollectTime(collectTime: Long) = apply { this.collectTime = collectTime }

        fun setPaymentTime(paymentTime: String) = apply { this.paymentTime = paymentTime }

        fun setRecipient(recipient: String) = apply { this.recipient = recipient }

        fun setPaymentStatus(paymentStatus: String) = apply { this.paymentStatus = paymentStatus }

        fun setPaymentMethod(paymentMethod: String) = apply { this.paymentMethod = paymentMethod }

        fun setTransactionType(transactionType: String) = apply { this.transactionType = transactionType }

        fun setRemark(remark: String) = apply { this.remark = remark }

        fun setRefundPrice(refundPrice: String) = apply { this.refundPrice = refundPrice }

        fun setRefundTime(refundTime: String) = apply { this.refundTime = refundTime }

        fun setPaymentChannel(paymentChannel: String) = apply { this.paymentChannel = paymentChannel }

        fun setScreenshot(uri: String) = apply { this.screenshot = uri }

        fun setCategory(type: String) = apply { this.category = type }

        /**
         * Arguments are positional and must follow the constructor order. Since most are String,
         * swapping two of them, such as price and paymentStatus, still compiles and silently
         * stores values in the wrong fields.
         */
        fun build() = PaymentData(
            appName, packageName, activityName, collectTime, paymentTime, recipient, price, paymentStatus,
            paymentMethod, paymentChannel, screenshot, transactionType, remark, orderNumber, refundPrice,
            refundTime, category
        )
    }

    companion object {
        const val SCENE_PAYMENT = "auto_bill"
    }
}
