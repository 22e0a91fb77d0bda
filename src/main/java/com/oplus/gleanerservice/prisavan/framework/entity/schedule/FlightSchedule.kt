package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isFutureTime
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A flight, shown and written like a [TrainSchedule].
 */
@Keep
data class FlightSchedule(
    var type: String = "flight",
    val flightNumber: String = "",
    val departureTime: String = "",
    val departureTimeNew: ScheduleTimeX?,
    val arrivalTime: String?,
    val arrivalTimeNew: ScheduleTimeX?,
    val departureLocation: String = "",
    val arrivalLocation: String?
) : BaseSchedule() {

    override fun isValid(): Boolean =
        (departureTimeNew.hasTimex() || departureTime.isValidText()) &&
            departureLocation.trim().isNotEmpty() &&
            (departureTimeNew?.firstTime.isFutureTime() || TimeUtils.isNotInPast(departureTime))

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val calendarName = PrisaVanUtils.getResourceString(
            if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_travel
        )
        val location = if (arrivalLocation.isNullOrEmpty()) departureLocation else "$departureLocation-$arrivalLocation"
        val startTime = departureTimeNew?.firstTime ?: TimeUtils.formatTimeX(departureTime)
        val endTime = if (!arrivalTime.isNullOrEmpty() || arrivalTimeNew.hasTimex()) {
            arrivalTimeNew?.firstTime ?: TimeUtils.formatTimeX(arrivalTime)
        } else {
            startTime
        }
        val displayTime = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(startTime)
        return listOf(
            CalendarSchedule(
                startTime = startTime,
                endTime = endTime,
                title = "$flightNumber $location".trim(),
                showTitle = calendarName,
                showFirstSubTitle = location,
                showSecondSubTitle = displayTime,
                description = "$flightNumber\n$location\n$displayTime".trim(),
                address = departureLocation
            )
        )
    }
}
