package payment

import app.extension.toJson
import app.prisavan.tracking.PrisaVanUtils
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.PackageManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.collector.payment.PaymentData
import com.oplus.gleanerservice.prisavan.framework.schema.BillInfo
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A payment as the memory store keeps it: a bill memory (scene "auto_bill") whose entity is the
 * bill and whose extra data is the whole payment, channel, category and refund included.
 */
fun PaymentData.toPreprocessData(): PreprocessData = PreprocessData(
    packageName = packageName,
    activityName = activityName,
    collectTime = PrisaVanUtils.formatShortDateTime(collectTime),
    collectTimestamp = collectTime.toString(),
    appName = appName,
    text = listOf(paymentChannel, recipient, price, paymentTime, remark).filter { it.isNotEmpty() }.joinToString(" "),
    title = recipient,
    dataEntity = listOf(BillInfo(price, transactionType, paymentStatus, recipient, paymentTime)),
    categories = listOf("common"),
    screenshot = screenshot,
    deepLink = "",
    dataAbstract = PreprocessData.DataAbstract.createDefault(),
    sceneName = PaymentData.SCENE_PAYMENT,
    extraData = toJson()
)

/**
 * The name the user knows the paying app by: its label, else its package name.
 */
fun appDisplayName(packageName: String): String =
    PackageManagerUtils.getAppName(BaseApplication.getAppContext(), packageName) ?: packageName

private val PAYMENT_TIME_FORMATS = listOf(
    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
    "yyyy年M月d日 HH:mm:ss", "yyyy年M月d日 HH:mm"
)

/**
 * A payment time as the page or notification of [packageName] wrote it, in the store's form
 * "yyyy-MM-dd HH:mm:ss"; an empty time stays empty, one in no known form stays as written.
 */
fun formatPaymentTime(time: String, packageName: String): String {
    if (time.isBlank()) return ""
    PAYMENT_TIME_FORMATS.forEach { pattern ->
        val date = runCatching {
            SimpleDateFormat(pattern, Locale.ROOT).apply { isLenient = false }.parse(time.trim())
        }.getOrNull()
        if (date != null) return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date)
    }
    LogUtil.logDebug("PaymentData", "payment time of $packageName kept as written: $time")
    return time
}
