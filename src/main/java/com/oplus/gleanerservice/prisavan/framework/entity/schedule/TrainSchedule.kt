/*
 * Holds one train trip and turns it into a single calendar entry. Departure and arrival each come
 * as a raw string and as a ScheduleTimeX, and both methods prefer the ScheduleTimeX, falling back
 * to the string through TimeUtils. isValid requires a departure time, a non-blank departure place
 * and a departure not in the past. toCalendarSchedule builds the title, location, display time and
 * description from the same fields.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.PrisaVanUtils.getResourceString
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isFutureTime
import app.prisavan.tracking.isValidText
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 列车行程数据类
 */
@Keep
data class TrainSchedule(
    var type: String = "train",
    val trainNumber: String = "",
    val departureTime: String = "",
    val departureTimeNew: ScheduleTimeX?,
    val arrivalTime: String?,
    val arrivalTimeNew: ScheduleTimeX?,
    val departureLocation: String = "",
    val arrivalLocation: String?
) : BaseSchedule() {

    override fun isValid(): Boolean {
        val departureTimeHasTime = departureTimeNew.hasTimex() || departureTime.isValidText()
        
        return departureTimeHasTime && 
               departureLocation.trim().isNotEmpty() && 
               (departureTimeNew?.firstTime.isFutureTime() || TimeUtils.isNotInPast(departureTime))
    }

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val calendarName = getResourceString(
            if (isVoiceCollect == true) R.string.calendar_title_common else R.string.calendar_title_travel
        )
        
        // trim drops the leading space when trainNumber is empty: number G1 from A to B gives "G1
        // A-B", while no number from A gives "A".
        val title = if (arrivalLocation?.isNotEmpty() == true) {
            "$trainNumber $departureLocation-$arrivalLocation".trim()
        } else {
            "$trainNumber $departureLocation".trim()
        }
        
        val location = if (arrivalLocation?.isNotEmpty() == true) {
            "$departureLocation-$arrivalLocation"
        } else {
            departureLocation
        }
        
        // The ScheduleTimeX first time wins over the string, and SimpleDateFormat below formats
        // the result as epoch milliseconds.
        val startTimeMillis = departureTimeNew?.firstTime ?: TimeUtils.formatTimeX(departureTime)
        // An end exists only when some arrival time is given; otherwise it stays null and the
        // entry ends at its own start time.
        val endTimeMillis = if (arrivalTime?.isNotEmpty() == true || arrivalTimeNew.hasTimex()) {
            arrivalTimeNew?.firstTime ?: TimeUtils.formatTimeX(arrivalTime)
        } else {
            null
        }
        
        val startTimeFormat = SimpleDateFormat("MM/dd HH:mm", java.util.Locale.getDefault())
        val startDisplay = startTimeFormat.format(startTimeMillis)
        
        // An 08:00 start with a 12:30 end on the same day shows the start text followed by -12:30,
        // while an arrival on a later day shows only the start.
        val displayTime = endTimeMillis?.let { endTime ->
            // 同一天时在开始时间后追加结束时间，否则只显示开始时间
            if (TimeUtils.isSameDay(startTimeMillis, endTime)) {
                val endTimeFormat = SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                "$startDisplay-${endTimeFormat.format(endTime)}"
            } else {
                startDisplay
            }
        } ?: startDisplay
        
        // Up to three lines: the train number when not empty, then the location, then the display
        // time.
        val description = buildString {
            if (trainNumber.isNotEmpty()) {
                append("$trainNumber\n")
            }
            append("$location\n")
            append(displayTime)
        }
        
        val calendarSchedule = CalendarSchedule(
            startTime = startTimeMillis,
            endTime = endTimeMillis ?: startTimeMillis, // 确保endTime不为null
            title = title,
            showTitle = calendarName,
            showFirstSubTitle = location,
            showSecondSubTitle = displayTime, // 预格式化的时间显示
            description = description,
            address = departureLocation // 出发地点作为搜索地址
        )
        
        return listOf(calendarSchedule)
    }
}
