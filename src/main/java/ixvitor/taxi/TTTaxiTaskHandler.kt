package ixvitor.taxi

import android.content.Context
import app.launch.ObserveUtils
import app.taxi.TTTaxiHelper
import app.taxi.TaxiDataExtractor
import app.taxi.TaxiTask
import com.oplus.ixvitor.impl.tttaxi.TTTaxiSchema

class TTTaxiTaskHandler : TaskHandler() {
    override fun parseSchema(content: String): TTTaxiSchema {
        // parseTripInfo always returns three elements, matching the three names here.
        val (title, timeText, distance) = parseTripInfo(content)
        val pickupCode = TTTaxiHelper.extractCode(content)
        return TTTaxiSchema(title, timeText, distance, pickupCode)
    }

    override suspend fun handleNaviAppBeKilled(context: Context, task: TaxiTask): Boolean {
        // Readiness and completion both use the same jump with a 1000 ms delay.
        return ObserveUtils.dpJump(context, task.packageName, minVersion = task.minVersion, delayTime = 1000L)
    }

    override suspend fun handleNaviAppInBackgroundAlive(context: Context, task: TaxiTask): Boolean {
        return ObserveUtils.dpJump(context, task.packageName, minVersion = task.minVersion, delayTime = 1000L)
    }

    private fun substringAfter(
        str: String,
        delimiter: String = "无论前后排都请系好安全带"
    ): String {
        val idx = str.indexOf(delimiter)
        // Without the delimiter the whole string is returned, so extractTimeAndDistance then sees the full
        // input.
        return if (idx >= 0) str.substring(idx + delimiter.length) else str
    }

    private fun countOccurrences(str: String, sub: String, ignoreCase: Boolean = false): Int {
        // An empty sub would match at the same index forever, so it counts as 0.
        if (sub.isEmpty()) return 0
        var count = 0
        var start = 0
        // Counts non-overlapping matches: "aaa" with "aa" gives 1.
        while (true) {
            val idx = str.indexOf(sub, start, ignoreCase)
            if (idx < 0) break
            count++
            start = idx + sub.length
        }
        return count
    }

    private fun parseTripInfo(input: String): Array<String> {
        // 提取分钟数
        val minutePattern = "(\\d+)\\s*分钟".toRegex()
        val minuteMatch = minutePattern.find(input)
        // minutes keeps the full match with its unit, e.g. "12分钟". "0 分钟" with a space misses the
        // "0分钟" branch. No match gives "" and takes the else branch.
        val minutes = minuteMatch?.value ?: ""
        // 提取里程数
        val mileagePattern = "(\\d+(?:\\.\\d+)?)\\s*(米|公里)".toRegex()
        val mileageMatch = mileagePattern.find(input)
        // First match only, e.g. "3.5公里" or "800米". "" when absent.
        val mileageStr = mileageMatch?.value ?: ""
        // 判断状态并处理
        return when (minutes) {
            "0分钟" -> {
                // Zero minutes means "行程中" only when "正在前往目的地" is present and "订单已完成" appears at
                // most once. Otherwise it is reported as completed.
                if (input.contains("正在前往目的地") && countOccurrences(input, "订单已完成") < 2) {
                    val (timeText, mileage) = TaxiDataExtractor.extractTimeAndDistance(
                        substringAfter(
                            input
                        )
                    )
                    arrayOf("行程中", timeText, mileage)
                } else {
                    arrayOf("订单已完成", minutes, mileageStr)
                }
            }
            else -> arrayOf("司机正在赶来", minutes, mileageStr)
        }
    }
}
