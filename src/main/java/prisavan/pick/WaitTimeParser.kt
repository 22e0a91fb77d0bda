/*
 * Converts an order's waitTime into an HH:mm pickup time. If waitTime has a minute suffix, that
 * minute count is added to orderTime; otherwise waitTime is reformatted as an ISO-style timestamp.
 */
package prisavan.pick

import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.schema.CaterOrderInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WaitTimeParser {

    /**
     * Shared instance used only by the non-minute branch; the minute branch builds its own local
     * parser.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

    /**
     * 将 waitTime 转换为 HH:mm 格式时间：含“分钟”时为 orderTime 加上对应分钟数，否则按 ISO 时间解析 waitTime。
     * @return HH:mm 格式时间，无法解析时返回空字符串
     */
    fun getStandardTime(caterOrderInfo: CaterOrderInfo): String {
        val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val hhmmFormat = SimpleDateFormat("HH:mm")

        // Any input that cannot be converted, including a blank orderTime or waitTime, ends in an
        // empty string rather than an exception.
        return if (caterOrderInfo.waitTime.contains("分钟")) {
            if (caterOrderInfo.orderTime.trim().isNotBlank()) {
                try {
                    val startTime = isoFormat.parse(caterOrderInfo.orderTime)
                    if (startTime != null) {
                        // Takes the text before the minute suffix, so "15" added to an orderTime
                        // at 12:30:00 gives 12:45. A non-numeric prefix throws, which is caught
                        // and returns an empty string.
                        val minutes = caterOrderInfo.waitTime
                            .split("分钟")[0].trim().toLong()
                        val resultTime = startTime.time + minutes * 60_000
                        hhmmFormat.format(Date(resultTime))
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    LogUtil.logErrorThrowable("PickupDataManger", "getStandardTime error: ${caterOrderInfo.waitTime}", e)
                    ""
                }
            } else {
                ""
            }
        } else {
            if (caterOrderInfo.waitTime.trim().isNotBlank()) {
                try {
                    // Only the leading ISO pattern is read; text that does not match throws, is
                    // logged as a warning and yields an empty string.
                    val parsedWaitTime = this.isoFormat.parse(caterOrderInfo.waitTime)
                    if (parsedWaitTime != null) {
                        hhmmFormat.format(parsedWaitTime)
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    LogUtil.logWarnThrowable("PickupDataManger", "getStandardTime error: ${caterOrderInfo.waitTime}", e)
                    ""
                }
            } else {
                ""
            }
        }
    }
}
