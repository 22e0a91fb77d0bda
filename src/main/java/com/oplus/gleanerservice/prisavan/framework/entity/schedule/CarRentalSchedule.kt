/*
 * Validates a car rental booking and turns it into one calendar entry. Each time arrives in two
 * forms: a structured ScheduleTimeX and a plain text string. isValid accepts a time when either
 * form passes, and toCalendarSchedule uses the structured firstTime before it falls back to
 * parsing the text. The pick-up and return addresses decide which subtitle shows the route and
 * which shows the times.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isFutureTime
import app.prisavan.tracking.isLaterThan
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale

@Keep
data class CarRentalSchedule(
    var type: String = "carRental",
    val pickupTime: String = "",
    val pickupTimeNew: ScheduleTimeX?,
    val pickupAddress: String?,
    val returnTime: String = "",
    val returnTimeNew: ScheduleTimeX?,
    val returnAddress: String?,
    val carInfo: String = ""
) : BaseSchedule() {

    override fun isValid(): Boolean {
        // Each of these checks fails only when both the structured form and the text form fail, so
        // one usable form is enough.
        if (!pickupTimeNew.hasTimex() && !pickupTime.isValidText()) {
            return false
        }
        if (!returnTimeNew.hasTimex() && !returnTime.isValidText()) {
            return false
        }
        // It is the return time, not the pick-up time, that must pass the future and not-in-past
        // checks.
        if (!returnTimeNew?.firstTime.isFutureTime() && !TimeUtils.isNotInPast(returnTime)) {
            return false
        }
        // The pick-up and return order is rejected only when both the structured comparison and
        // the text comparison fail.
        if (!pickupTimeNew?.firstTime.isLaterThan(returnTimeNew?.firstTime)
            && !TimeUtils.isNotAfter(pickupTime, returnTime)
        ) {
            return false
        }
        return true
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val pickupTimeInMillis = pickupTimeNew?.firstTime
            ?: TimeUtils.formatTimeX(pickupTime)
        val format: Format = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
        val pickupTimeText = format.format(pickupTimeInMillis)
        val returnTimeInMillis = returnTimeNew?.firstTime
            ?: TimeUtils.formatTimeX(returnTime)
        // A same-day return drops its date. For example, a 10:00 pick-up and an 18:00 return on
        // 09/16 give 09/16 10:00-18:00, while a return on 09/18 gives 09/16 10:00-09/18 18:00.
        val returnTimeText = if (TimeUtils.isSameDay(pickupTimeInMillis, returnTimeInMillis)) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(returnTimeInMillis)
        } else {
            format.format(returnTimeInMillis)
        }
        // The event title joins the pick-up prefix, the car info and the pick-up address, and a
        // null address becomes empty text.
        val beginDate = "取车${carInfo} ${pickupAddress ?: ""}"

        // 确定显示标题
        val title = PrisaVanUtils.getResourceString(
            if (isVoiceCollect == true) {
                R.string.calendar_title_common // 传入的是通用标题
            } else {
                R.string.calendar_title_car_rental // 传入的是租车标题
            }
        )
        // When both addresses are present, the first subtitle is the route and the second is the
        // time range. Otherwise the time range moves up and the second subtitle is empty.
        val (spanText, lineText) = if (!returnAddress.isNullOrEmpty() && !pickupAddress.isNullOrEmpty()) {
            "${pickupAddress}-${returnAddress}" to "${pickupTimeText}-${returnTimeText}"
        } else {
            "${pickupTimeText}-${returnTimeText}" to ""
        }
        // The description holds the car info line if there is one, then the time range, then the
        // pick-up address with the return address after a dash when present.
        val description = buildString {
            if (carInfo.length > 0) {
                append("${carInfo}\n")
            }
            append("${pickupTimeText}-${returnTimeText}")
            append("\n")
            append(pickupAddress ?: "")
            if (!returnAddress.isNullOrEmpty()) {
                append("-${returnAddress}")
            }
        }
        // Exactly one entry is returned, running from pick-up to return.
        return listOf(
            CalendarSchedule(
                startTime = pickupTimeInMillis,
                endTime = returnTimeInMillis,
                title = beginDate,
                showTitle = title,
                showFirstSubTitle = spanText,
                showSecondSubTitle = lineText,
                description = description,
                address = pickupAddress
            )
        )
    }

    override fun toString(): String {
        return "CarRentalSchedule(type=$type, pickupTime=$pickupTime, pickupTimeNew=$pickupTimeNew, pickupAddress=$pickupAddress, returnTime=$returnTime, returnTimeNew=$returnTimeNew, returnAddress=$returnAddress, carInfo=$carInfo)"
    }
}
