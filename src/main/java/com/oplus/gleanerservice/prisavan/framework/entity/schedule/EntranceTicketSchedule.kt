/*
 * Validates an attraction ticket booking and expands it into calendar entries, one for each date
 * segment. The usage date comes either as a structured ScheduleTimeX, whose segDate holds a start
 * and an optional end in millis, or as text. When the structured form is absent, the text is
 * parsed into a single segment.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.SimpleDateFormat
import java.util.Locale

@Keep
data class EntranceTicketSchedule(
    var type: String = "entranceTicket",
    @SerializedName("Date") val usageDate: String = "",
    @SerializedName("DateNew") val usageDateNew: ScheduleTimeX?,
    @SerializedName("attraction") val attractionProgram: String = "",
    val address: String = ""
) : BaseSchedule() {

    override fun isValid(): Boolean {
        if (!usageDateNew.hasTimex() && !usageDate.isValidText()) {
            return false
        }
        // A blank attraction name is always rejected. Otherwise the booking needs a non-empty
        // segment list or a text date that passes isNotInPast.
        if (attractionProgram.trim().length > 0) {
            val hasValidFuture = !usageDateNew?.segDate.isNullOrEmpty()
                    || TimeUtils.isNotInPast(usageDate)
            if (!hasValidFuture) {
                return false
            }
        } else {
            return false
        }
        return true
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        // 确定显示标题
        val title = PrisaVanUtils.getResourceString(
            if (isVoiceCollect == true) {
                R.string.calendar_title_common // 传入的是通用标题
            } else {
                R.string.calendar_title_itinerary // 传入的是 行程标题
            }
        )

        val emerDesc = "$attractionProgram $address".trim()

        // 兜底策略
        val segDates = usageDateNew?.segDate
            ?: listOf(Pair(TimeUtils.formatTimeX(usageDate), null))

        return segDates.map { (startTimeMills, endTimeMills) ->
            val begin = startTimeMills
            // A segment without an end, such as the parsed text fallback, becomes an entry that
            // ends at its own start.
            val end = endTimeMills ?: begin

            // A same-day segment shows one date followed by its weekday name, while a multi-day
            // span shows a range such as 09/16-09/18.
            val format = "MM/dd"
            val beginTimeString: String =
                SimpleDateFormat(format, Locale.getDefault()).format(begin)
            val endTimeString = SimpleDateFormat(format, Locale.getDefault()).format(end)

            //09/16 周二
            val displayTimeText =
                if (TimeUtils.isSameDay(begin, end)) {
                    "$beginTimeString ${TimeUtils.getDayOfWeekName(begin)}"
                } else {
                    "$beginTimeString-$endTimeString"
                }

            // The description puts the date text, the attraction and, if not empty, the address on
            // separate lines.
            val displaySpanText = "$displayTimeText\n${attractionProgram}" + if(address.length > 0) "\n$address" else ""
            // Each entry is titled by the attraction, with the attraction and address as the first
            // subtitle and the date text as the second.
            CalendarSchedule(
                startTime = begin,
                endTime = end,
                title = attractionProgram,
                showTitle = title,
                showFirstSubTitle = emerDesc,
                showSecondSubTitle = displayTimeText,
                description = displaySpanText,
                address = address
            )
        }
    }

    override fun toString(): String {
        return "EntranceTicketSchedule(type=$type, usageDate=$usageDate, usageDateNew=$usageDateNew, attractionProgram=$attractionProgram, address=$address)"
    }
}
