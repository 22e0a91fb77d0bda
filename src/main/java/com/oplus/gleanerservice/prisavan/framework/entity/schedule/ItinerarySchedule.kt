package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.TimeRangeFormatter
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX

/**
 * A trip plan: one entry per time segment, like an [OtherSchedule] under the itinerary title.
 */
@Keep
data class ItinerarySchedule(
    var type: String = "itinerary",
    val theme: String = "",
    val time: String = "",
    val timeNew: ScheduleTimeX?,
    val location: String = ""
) : BaseSchedule() {

    override fun isValid(): Boolean =
        theme.trim().isNotEmpty() && (timeNew.hasTimex() || time.isValidText()) &&
            (timeNew?.segDate?.isNotEmpty() == true || TimeUtils.isNotInPast(time))

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val calendarName = PrisaVanUtils.getResourceString(
            if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_itinerary
        )
        val segDate = timeNew?.segDate ?: listOf(TimeUtils.formatTimeX(time) to null)
        return segDate.map { (startTime, endTime) ->
            val end = endTime ?: startTime
            val times = TimeRangeFormatter.formatTimeRange(startTime, end)
            CalendarSchedule(
                startTime = startTime,
                endTime = end,
                title = theme,
                showTitle = calendarName,
                showFirstSubTitle = "$theme $location".trim(),
                showSecondSubTitle = times,
                description = "$times\n$theme" + if (location.isNotEmpty()) "\n$location" else "",
                address = location
            )
        }
    }
}
