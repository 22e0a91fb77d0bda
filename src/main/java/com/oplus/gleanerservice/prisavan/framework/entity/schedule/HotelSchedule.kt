package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A hotel stay: one entry from check-in to check-out.
 */
@Keep
data class HotelSchedule(
    var type: String = "hotel",
    val hotelName: String = "",
    val checkInTime: String = "",
    val checkInTimeNew: ScheduleTimeX?,
    val checkOutTime: String = "",
    val checkOutTimeNew: ScheduleTimeX?,
    val address: String = ""
) : BaseSchedule() {

    override fun isValid(): Boolean =
        hotelName.trim().isNotEmpty() && (checkInTimeNew.hasTimex() || checkInTime.isValidText()) &&
            (!checkOutTimeNew?.segDate.isNullOrEmpty() || TimeUtils.isNotInPast(checkOutTime))

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val calendarName = PrisaVanUtils.getResourceString(
            if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_hotel
        )
        val startTime = checkInTimeNew?.firstTime ?: TimeUtils.formatTimeX(checkInTime)
        val endTime = checkOutTimeNew?.firstTime ?: TimeUtils.formatTimeX(checkOutTime)
        val format = SimpleDateFormat("MM/dd", Locale.getDefault())
        val displayTime = "${format.format(startTime)}-${format.format(endTime)}"
        return listOf(
            CalendarSchedule(
                startTime = startTime,
                endTime = endTime,
                title = hotelName,
                showTitle = calendarName,
                showFirstSubTitle = "$hotelName $address".trim(),
                showSecondSubTitle = displayTime,
                description = "$displayTime\n$hotelName" + if (address.isNotEmpty()) "\n$address" else "",
                address = address
            )
        )
    }
}
