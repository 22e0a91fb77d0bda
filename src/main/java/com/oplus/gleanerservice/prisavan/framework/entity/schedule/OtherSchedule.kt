/*
 * Models a generic schedule entry and converts it into calendar entries in the same way as a
 * meeting. It has no details field, always uses the common title resource, and passes the theme as
 * the location.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.TimeRangeFormatter
import app.prisavan.tracking.PrisaVanUtils.getResourceString
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isValidText
import app.prisavan.tracking.TimeUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * @Description: flash note 日程Entity
 */
@Keep
data class OtherSchedule(
    var type: String = "other",
    val theme: String = "",
    var time: String = "",
    var timeNew: ScheduleTimeX?,
) : BaseSchedule() {
    override fun isValid(): Boolean {
        // Same rule as for meetings: a non-blank theme, a time from either source, and either
        // segments or a time string that is not in the past.
        return theme.trim().isNotEmpty() && (timeNew.hasTimex() || time.isValidText()) && (
                timeNew?.segDate?.isNotEmpty() == true || TimeUtils.isNotInPast(time)
                )
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val title = this.theme
        val desc = getResourceString(R.string.calendar_title_common)

        // When timeNew or its segDate is null, the time string is formatted into a single segment
        // whose end is null.
        val segDate = timeNew?.segDate ?: listOf(TimeUtils.formatTimeX(time) to null)

        return segDate.map { (startTime, endTime) ->
            val effectiveEndTime = endTime ?: startTime

            // When the start equals the effective end, including when the end was missing, one
            // timestamp is printed; otherwise TimeRangeFormatter renders the span.
            val times = if (startTime == effectiveEndTime) {
                val dateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                dateFormat.format(startTime)
            } else {
                TimeRangeFormatter.formatTimeRange(startTime, effectiveEndTime)
            }

            // The description is the time line followed by the theme, for example "03/05 14:00"
            // then "Dinner" on the next line.
            val description = "$times\n$theme"

            CalendarSchedule(
                startTime,
                effectiveEndTime,
                title,
                desc,
                theme,
                times,
                description
            )
        }
    }
}
