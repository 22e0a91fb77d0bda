/*
 * Turns one payment capture, described by a CollectStartInfo and its string dataMap, into a stored
 * memory record and, optionally, a success notification. startCollect drives the flow. It may
 * first stop an earlier continuous capture, then builds PaymentData, converts it to
 * PreprocessData, saves it through PaymentStorage and reports the outcome via storeResult. When
 * saving returns an id and the bills config flag is on, the build helpers derive the notification
 * texts from the first BillInfo entity. The eltaRioNotified flag then decides whether startCollect
 * ends the collection session itself.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.payment

import android.content.Context
import collect.CollectStartInfo
import datacollect2.DataCollectManager
import collector.CollectTask
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.PackageManagerUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.schema.BillInfo
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import app.prisavan.FlashAutoConfig
import datacollect.DataCollectRegistry
import datastore.PaymentStorage
import app.extension.decodeBase64Twice
import payment.appDisplayName
import payment.formatPaymentTime
import payment.toPreprocessData
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess
import app.prisavan.tracking.AmountFormatter
import app.prisavan.tracking.BitmapShareHelper
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.ScreenShotHandler
import app.prisavan.tracking.isScreenshotTrigger
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean

class PaymentCollector(
    private val context: Context,
    private val startInfo: CollectStartInfo
) : CollectTask {
    /**
     * Set only after notifyCollectSuccess has been called. While it stays false, startCollect
     * calls endCollect at the end.
     */
    private val eltaRioNotified = AtomicBoolean(false)

    override fun cancel() {
        super.cancel()
    }

    /**
     * Returns false on every path shown. The save outcome is reported only through tracking and
     * the notification, not through the return value.
     */
    override suspend fun startCollect(): Boolean {
        LogUtil.logWarn(TAG, "paymentCollect")
        
        // Get necessary parameters to build PaymentData object
        val packageName = startInfo.packageName
        val appName = PackageManagerUtils.getAppName(context, packageName) ?: "unknown app"
        
        // Stop previous collection first, then continue with current collection
        if (startInfo.isContinuousRecord && startInfo.prevMemoryId?.isNotEmpty() == true) {
            LogUtil.logDebug(
                TAG,
                "Stop previous collection, memoryId: ${startInfo.prevMemoryId}"
            )
            DataCollectManager.getInstance().stopPreviousData(context)
            DataPreprocessManager.stopStructMessageProcess()
            VoiceDataProcess.stopVoiceMessageProcess()
        }
        
        ScreenShotHandler.clearScreenShot();
        
        val data = buildPaymentData(packageName, startInfo.activityName, appName,  startInfo.dataMap)
        LogUtil.logWarn(TAG, "processAndStorePaymentData")
        
        // Convert PaymentData to PreprocessData
        val preprocessData: PreprocessData = data.toPreprocessData()
        // storeResult counts a null or empty id as a failure. A notification needs a non-null id,
        // and the config flag must also be on.
        val storeMemoryId: String? = PaymentStorage.saveData(context, preprocessData)

        storeResult(storeMemoryId)
        if (storeMemoryId != null && shouldEltaRio()) {
            // The notification key is the literal "auto_bill&" followed by the stored id, so id
            // "42" gives "auto_bill&42".
            DataCollectRegistry.notifyCollectSuccess(
                "auto_bill&$storeMemoryId",
                buildTitle(preprocessData, startInfo.triggerType),
                buildDescription(preprocessData),
                buildSubtitle(preprocessData),
                false
            )
            eltaRioNotified.set(true)
        }

        // Delete the temporary screenshot image cache
        BitmapShareHelper.deleteByUri(context, preprocessData.screenshot)
        if (!eltaRioNotified.get()) {
            DataCollectManager.getInstance().endCollect()
        }
        return false
    }

    /**
     * A null or empty id logs a memory failure and tracks the exposure as partial success. Any
     * other id logs success and tracks it as started. Both events carry the capture's start time.
     */
    private fun storeResult(memoryId: String?) {
        if (memoryId.isNullOrEmpty()) {
            KeyLogTrack.logMemoryFail("store failed")
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setPartialSuccess()
                .track()
        } else {
            KeyLogTrack.logMemorySuccess()

            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setStarted()
                .track()
        }
    }

    /**
     * Screenshot triggers always get the generic done title. Otherwise the title is the signed
     * amount, falling back to the generic text when the first entity is not a BillInfo or the
     * amount cannot be formatted.
     */
    private fun buildTitle(data: PreprocessData, triggerType: TriggerType): String {
        if (triggerType.isScreenshotTrigger()) {
            return context.getString(R.string.memory_done)
        }
        val billInfo = data.dataEntity?.firstOrNull() as? BillInfo
            ?: return context.getString(R.string.memory_done)
        val amount = formatAmount(billInfo.amount, billInfo.transactionType)
        return amount ?: context.getString(R.string.memory_done)
    }

    /**
     * Wraps the signed amount in the payment_amount_new string. It uses the common subtitle when
     * there is no BillInfo or no formattable amount.
     */
    private fun buildSubtitle(data: PreprocessData): String {
        val billInfo = data.dataEntity?.firstOrNull() as? BillInfo
            ?: return context.getString(R.string.memory_done_common_subtitle)
        val amount = formatAmount(billInfo.amount, billInfo.transactionType)
        return if (amount == null) {
            context.getString(R.string.memory_done_common_subtitle)
        } else {
            context.getString(R.string.payment_amount_new, amount)
        }
    }

    private fun buildDescription(data: PreprocessData): String {
        val billInfo = data.dataEntity?.firstOrNull() as? BillInfo
            ?: return context.getString(R.string.pay_info_collected)
        val transactionType = billInfo.transactionType
        // A non-empty transaction type takes precedence over the status. "expenses" gives the
        // payment text, and any other value, such as "income", gives the income text.
        if (!transactionType.isNullOrEmpty()) {
            return if (billInfo.transactionType == "expenses") {
                context.getString(R.string.pay_info_collected)
            } else {
                context.getString(R.string.income_info_collected)
            }
        }
        val status = billInfo.transactionStatus
        // With no type, a null status, or one that contains any of the fixed keywords, counts as a
        // payment. Any other status, including an empty one, gets the income text.
        if (status == null || Regex("支付|转账|充值|付款|到账").containsMatchIn(status)) {
            return context.getString(R.string.pay_info_collected)
        }
        return context.getString(R.string.income_info_collected)
    }

    /**
     * A null or empty amount yields null. A parsable value such as "12.50" is formatted by
     * AmountFormatter. Text like "abc" makes BigDecimal throw inside runCatching, so null is
     * returned and callers use their fallback. Only "income" gets the "+¥" prefix; null or any
     * other type gets "-¥".
     */
    private fun formatAmount(amount: String?, transactionType: String?): String? {
        if (amount.isNullOrEmpty()) {
            return null
        }
        return runCatching {
            val base = AmountFormatter.formatAmountByUnit(BigDecimal(amount))
            if (transactionType == "income") "+¥$base" else "-¥$base"
        }.getOrNull()
    }

    override fun stopCollect() {
        super.stopCollect()
        LogUtil.logWarn(TAG, "stopCollect")
    }

    private fun buildPaymentData(
        packageName: String,
        activityName: String,
        appName: String,
        dataMap: Map<String, String>
    ): PaymentData {
        // Logs the whole map after passing its string form through decodeBase64Twice.
        LogUtil.logWarn(TAG, "collect payment data: ${dataMap.toString().decodeBase64Twice()}")
        // A missing time key passes an empty string to formatPaymentTime. The package comes from
        // startInfo, which is the same value startCollect passes in as packageName.
        val paymentTime = formatPaymentTime(dataMap["paymentTime"] ?: "", startInfo.packageName)
        val refundTime = formatPaymentTime(dataMap["refundTime"] ?: "", startInfo.packageName)

        // Uses the captured "paymentSource" when present, otherwise the display name derived from
        // the package.
        val paymentChannel = dataMap["paymentSource"] ?: appDisplayName(packageName)
        
        // Absent keys become empty strings, except transactionType, which defaults to "expenses",
        // and category, which defaults to "other". The screenshot is the fixed text "no
        // screenshot", and the collect time is the wall clock at build time.
        return PaymentData.Builder()
            .setAppName(appName)
            .setPackageName(packageName)
            .setActivityName(activityName)
            .setCollectTime(System.currentTimeMillis())
            .setPaymentChannel(paymentChannel)
            .setScreenshot("no screenshot")
            .setRecipient(dataMap["recipient"] ?: "")
            .setPrice(dataMap["price"] ?: "")
            .setPaymentStatus(dataMap["paymentStatus"] ?: "")
            .setPaymentMethod(dataMap["paymentMethod"] ?: "")
            .setPaymentTime(paymentTime)
            .setTransactionType(dataMap["transactionType"] ?: "expenses")
            .setRemark(dataMap["remark"] ?: "")
            .setOrderNumber(dataMap["orderNumber"] ?: "")
            .setRefundPrice(dataMap["refundPrice"] ?: "")
            .setRefundTime(refundTime)
            .setCategory(dataMap["category"] ?: "other")
            .build()
    }

    /**
     * Gates only the notification step and is read again on each call.
     */
    private fun shouldEltaRio(): Boolean {
        return FlashAutoConfig.isMemoryUitipBillsEnabled()
    }

    companion object {
        private const val TAG = "PaymentCollector"
    }
}
