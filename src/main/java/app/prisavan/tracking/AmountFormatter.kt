/*
 * Formats money amounts as display strings and sums amount strings using BigDecimal, always
 * truncating with RoundingMode.DOWN rather than rounding. formatSignedAmount parses a string and
 * adds a sign and currency prefix. It then hands the value to formatAmountByUnit, which picks a
 * two-decimal, integer or hundred-million-unit form by size through formatWithDigits or
 * formatInYi.
 */
package app.prisavan.tracking

import com.coloros.commons.LogUtil
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * 描述: 格式化、计算
 */

object AmountFormatter {
    private const val TAG = "AmountFormatter"

    /**
     * 格式化金额
     * 金额小于100万，保留2位小数
     * 金额大于等于100万 且小于1亿，整数展示
     * 金额大于等于1亿 且小于10亿，单位展示为«亿»，保留2位小数
     * 金额大于等于10亿，显示"9.99亿+"
     */
    fun formatAmountByUnit(amount: BigDecimal): String {
        return when {
            // The limits are checked in ascending order, so each branch only sees amounts at or
            // above the previous limit; for example, 1234.567 gives "1,234.56" and 1500000.9 gives
            // "1,500,000" with comma grouping.
            amount < 1000000.toBigDecimal() -> {
                "${formatWithDigits(amount, 2)}"
            }

            amount < 100000000.toBigDecimal() -> {
                "${formatWithDigits(amount, 0)}"
            }

            amount < 1000000000.toBigDecimal() -> {
                "${formatInYi(amount)}"
            }

            else -> {
                "9.99" + "亿+"
            }
        }
    }

    fun formatSignedAmount(amount: String?): String? {
        LogUtil.logDebug(TAG, "formatAmount amount :$amount")
        return try {
            // Null or empty input returns null, and a non-numeric string makes toBigDecimal throw,
            // which the catch turns into null. Positive amounts get "+¥", and negative amounts get
            // "-¥" with the absolute value formatted, so "-1500000" gives "-¥1,500,000".
            if (amount.isNullOrEmpty()) return null
            val amountBigDecimal = amount.toBigDecimal()
            if (amountBigDecimal.compareTo(0.toBigDecimal()) == 0 && amount.startsWith("-")) {
                "-¥" + formatAmountByUnit(amountBigDecimal.abs())
            } else {
                if (amountBigDecimal <= 0.toBigDecimal()) {
                    "-¥" + formatAmountByUnit(amountBigDecimal.abs())

                } else {
                    "+¥" + formatAmountByUnit(amountBigDecimal)
                }
            }
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "formatAmount exception :${e.message}")
            null
        }
    }

    /**
     * 格式化为亿单位，保留2位小数
     * 该方法仅在格式化金额使用，只支持正数
     */
    fun formatInYi(amount: BigDecimal): String {
        // Divides by 10^8 and truncates to two decimals, so 123456789 gives "1.23亿".
        return amount.divide(10.toBigDecimal().pow(8), 2, RoundingMode.DOWN)
            .setScale(2, RoundingMode.DOWN)
            .toString() + "亿"
    }

    /**
     * 格式化为千分符格式，保留固定位小数，不足补0，作为上面方法的下位方法使用
     */
    fun formatWithDigits(amount: BigDecimal, digits: Int): String {
        val df = DecimalFormat("#,##0").apply {
            minimumFractionDigits = digits
            maximumFractionDigits = digits
            roundingMode = RoundingMode.DOWN
        }
        return df.format(amount)
    }

    /**
     * 求和，保留2位小数
     * 空值不参与计算
     */
    fun sumAmounts(amounts: List<String>): String {
        LogUtil.logDebug(TAG, "getTotalMoney sumAmounts amounts= $amounts")
        // A one-element list is returned unchanged, without parsing or scaling. Otherwise empty
        // and non-numeric entries are skipped, so ["1.239", "abc", ""] gives "1.23" and an empty
        // list gives "0.00".
        if (amounts.size == 1) {
            return amounts.first()
        }
        var sum = BigDecimal.ZERO
        amounts.forEach { amount ->
            if (amount.isNotEmpty()) {
                val decimal = amount.toBigDecimalOrNull()
                if (decimal != null) {
                    sum += decimal
                }
            }
        }
        val returnData = sum.setScale(2, RoundingMode.DOWN).toPlainString()
        LogUtil.logDebug(TAG, "getTotalMoney returnData = $returnData")
        return returnData
    }
}
