/*
 * Models a meeting as a schedule: it checks that the meeting has a theme and a usable time, then
 * expands it into one CalendarSchedule for each date segment. Both methods prefer the segments in
 * timeNew and fall back to the plain time string.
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
data class MeetingSchedule(
    var type: String = "meeting",
    val theme: String = "",
    val time: String = "",
    val timeNew: ScheduleTimeX?,
    val meetingDetails: String = "",
) : BaseSchedule() {
    override fun isValid(): Boolean {
        // A valid meeting needs a non-blank theme and a time from either source. It also needs
        // either non-empty segments or a time string that TimeUtils.isNotInPast accepts.
        return theme.trim().isNotEmpty() && (timeNew.hasTimex() || time.isValidText()) && (
                timeNew?.segDate?.isNotEmpty() == true || TimeUtils.isNotInPast(time)
                )
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val title = this.theme
        // Only an explicit true picks the common title resource; false and null both pick the
        // meeting title.
        val descTemp = if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_meeting
        val desc = getResourceString(descTemp)
        val location = "$theme $meetingDetails".trim()

        // The time string is used only when timeNew or its segDate is null, and it becomes one
        // segment with no end. A non-null but empty segDate list maps to an empty result.
        val segDate = timeNew?.segDate ?: listOf(TimeUtils.formatTimeX(time) to null)

        return segDate.map { (startTime, endTime) ->
            val effectiveEndTime = endTime ?: startTime

            val times = if (startTime == effectiveEndTime) {
                val dateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                dateFormat.format(startTime)
            } else {
                TimeRangeFormatter.formatTimeRange(startTime, effectiveEndTime)
            }

            val description = buildString {
                append(times).append("\n")
                append(theme)
                if (meetingDetails.isNotEmpty()) {
                    append("\n$meetingDetails")
                }
            }

            CalendarSchedule(
                startTime,
                effectiveEndTime,
                title,
                desc,
                location,
                times,
                description
            )
        }
    }
}
