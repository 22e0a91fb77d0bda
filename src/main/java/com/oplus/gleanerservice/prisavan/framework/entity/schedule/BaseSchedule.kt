package com.oplus.gleanerservice.prisavan.framework.entity.schedule

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity

/**
 * A schedule the extraction found: it becomes calendar entries ([toCalendarSchedule]), which the
 * schedule cards show and write.
 */
@Keep
abstract class BaseSchedule : IEntity {

    abstract fun toCalendarSchedule(isVoiceCollect: Boolean?): List<CalendarSchedule>

    /**
     * Writes every calendar entry; the first failure code, else success.
     */
    override fun write(): Int {
        val codes = toCalendarSchedule(null).map { it.write() }
        return codes.firstOrNull { it != CalendarSchedule.CODE_SUCCESS } ?: CalendarSchedule.CODE_SUCCESS
    }
}
