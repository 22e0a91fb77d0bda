/*
 * Models a show or exhibition booking and converts it into calendar entries, one per time segment,
 * keyed on showItem rather than a theme. Both validation and conversion prefer the segments in
 * showTimeNew over the showTime string. Unlike the other schedules, showLocation is passed to
 * CalendarSchedule as an extra trailing argument.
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
 * @Description: flash note 展览等
 */
@Keep
data class ShowSchedule(
    var type: String = "show",
    val showTime: String = "",
    val showTimeNew: ScheduleTimeX?,
    val showItem: String = "",
    val showLocation: String = "",
    val seatNumber: String = "",
) : BaseSchedule() {
    override fun isValid(): Boolean {
        // A valid show needs a time from either source and a non-blank showItem. It also needs
        // either non-empty segments or a showTime that is not in the past.
        return ((showTimeNew.hasTimex() || showTime.isValidText())
                && showItem.trim()
            .isNotEmpty()) && (showTimeNew?.segDate?.isNotEmpty() == true || TimeUtils.isNotInPast(showTime))
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val title = this.showItem
        // Only isVoiceCollect == true selects the common title; false or null selects the show
        // title.
        val descTemp =
            if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_show
        val desc = getResourceString(descTemp)

        val segDate = showTimeNew?.segDate ?: listOf(TimeUtils.formatTimeX(showTime) to null)

        return segDate.map { (startTime, endTime) ->
            val effectiveEndTime = endTime ?: startTime

            val times = if (startTime == effectiveEndTime) {
                val dateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                dateFormat.format(startTime)
            } else {
                TimeRangeFormatter.formatTimeRange(startTime, effectiveEndTime)
            }
            // The item comes first and the times second, which is the reverse of the meeting
            // layout.
            val description = buildString {
                append(showItem).append("\n")
                append(times)
                // Location and seat share one trimmed line, so a lone value has no stray space:
                // location "Hall A" with an empty seat gives "Hall A".
                if (showLocation.isNotEmpty() || seatNumber.isNotEmpty()) {
                    append("\n" + "$showLocation $seatNumber".trim())
                }
            }

            CalendarSchedule(
                startTime,
                effectiveEndTime,
                title,
                desc,
                showItem,
                times,
                description,
                showLocation
            )
        }
    }
}
