package payment

import app.prisavan.tracking.PrisaVanUtils
import com.coloros.commons.BaseApplication
import com.coloros.commons.utils.PackageManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.collector.payment.PaymentData
import com.oplus.gleanerservice.prisavan.framework.schema.BillInfo
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/*
 * A payment that a notification told of, as the memory keeps it: a bill with the payment's own
 * fields beside it.
 */

/** The name a payment app is shown under: its label, else its package. */
fun appDisplayName(packageName: String): String =
    PackageManagerUtils.getAppName(BaseApplication.getAppContext(), packageName) ?: packageName

private val PAYMENT_TIME_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
    "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日 HH:mm", "MM月dd日 HH:mm", "MM-dd HH:mm", "HH:mm"
)

/**
 * A payment time as a payment app words it ("2024/05/01 12:30", "5月1日 12:30", "12:30", ...) in
 * the memory's form, yyyy-MM-dd HH:mm:ss; a missing year or day is this year's or today's. A time
 * in no known form is kept as it came (logged with its app).
 */
fun formatPaymentTime(time: String, packageName: String): String {
    if (time.isBlank()) return ""
    val now = Calendar.getInstance()
    for (pattern in PAYMENT_TIME_PATTERNS) {
        val position = ParsePosition(0)
        val parsed = SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false }.parse(time.trim(), position)
        if (parsed == null || position.index != time.trim().length) continue
        val calendar = Calendar.getInstance().apply { this.time = parsed }
        if (!pattern.contains("yyyy")) calendar.set(Calendar.YEAR, now.get(Calendar.YEAR))
        if (!pattern.contains("dd")) {
            calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        }
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(calendar.time)
    }
    com.coloros.commons.LogUtil.logWarn("PaymentRecords", "payment time of $packageName in no known form")
    return time
}

/** The payment as the memory keeps it: one bill, the payment's other fields in the extra data. */
fun PaymentData.toPreprocessData(): PreprocessData {
    val bill = BillInfo(
        amount = price,
        transactionType = transactionType,
        transactionStatus = paymentStatus,
        merchant = recipient,
        transactionTime = paymentTime
    )
    val extraData = JSONObject()
        .put("paymentChannel", paymentChannel)
        .put("paymentMethod", paymentMethod)
        .put("orderNumber", orderNumber)
        .put("remark", remark)
        .put("refundPrice", refundPrice)
        .put("refundTime", refundTime)
        .put("category", category)
        .toString()
    return PreprocessData(
        packageName = packageName,
        activityName = activityName,
        collectTime = PrisaVanUtils.formatShortDateTime(collectTime),
        collectTimestamp = collectTime.toString(),
        appName = appName,
        text = listOf(recipient, price, paymentStatus).filter { it.isNotEmpty() }.joinToString(" "),
        title = recipient,
        dataEntity = listOf(bill),
        categories = listOf("bill"),
        screenshot = screenshot,
        deepLink = "",
        dataAbstract = PreprocessData.DataAbstract.create(),
        sceneName = PaymentData.SCENE_PAYMENT,
        extraData = extraData
    )
}
