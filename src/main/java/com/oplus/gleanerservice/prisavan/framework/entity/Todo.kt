/*
 * Represents a to-do parsed from JSON, valid only when its theme text is non-empty, and converts
 * it into exactly one calendar entry whose times come from the segDate of timeNew.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep

import app.prisavan.tracking.PrisaVanUtils

import com.google.gson.annotations.SerializedName

import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.BaseSchedule

@Keep
data class Todo(
    var type: String = "todo",
    @SerializedName("theme") val item: String = "",
    var timeNew: ScheduleTimeX?
) :
    BaseSchedule() {
    override fun isValid(): Boolean = item.isNotEmpty()

    override fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule> {
        val title = PrisaVanUtils.getResourceString(R.string.calendar_title_todo)
        val segDate = timeNew?.segDate ?: emptyList()
        var startTime = 0L
        var endTime = 0L
        // Each segment overwrites the previous one, so the last one wins: for [(100, null), (200,
        // 300)] start is 200 and end is 300, and with no segments both stay 0.
        segDate.forEach {
            startTime = it.first
            // A point time without an end gets an end equal to its start.
            endTime = it.second ?: startTime
        }
        return mutableListOf<CalendarSchedule>().apply {
            add(
                CalendarSchedule(
                    startTime = startTime,
                    endTime = endTime,
                    title = item,
                    showTitle = title,
                    showFirstSubTitle = item,
                    showSecondSubTitle = "",
                    description = "",
                    type = 1
                )
            )
        }
    }
}
