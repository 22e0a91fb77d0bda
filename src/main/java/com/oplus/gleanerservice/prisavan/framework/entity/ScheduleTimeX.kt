/*
 * Holds parsed time expressions, where each inner list is a group of raw time strings, and turns
 * them into Long times through TimeUtils. firstTime returns the first valid string in reading
 * order, formatted, or null if none is valid. segDate rebuilds its list of start/end pairs on
 * every read and keeps only future times, with nothing cached between reads.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep

import app.prisavan.tracking.TimeUtils
import app.prisavan.tracking.hasTimex
import app.prisavan.tracking.isFutureTime
import app.prisavan.tracking.isLaterThan

import com.google.gson.annotations.SerializedName

@Keep
data class ScheduleTimeX(
    val timex: List<List<String?>?>? = null,
    @SerializedName("origin_time") val originTime: String?
) {
    val firstTime: Long?
        get() {
            timex?.forEach { outer ->
                outer?.forEach { inner ->
                    if (TimeUtils.isValidTimex(inner)) {
                        return TimeUtils.formatTimeX(inner)
                    }
                }
            }
            return null
        }

    val segDate: List<Pair<Long, Long?>>
        get() = mutableListOf<Pair<Long, Long?>>().apply {
            // The predicate checks the whole object, not the element, so every group is kept when
            // hasTimex() holds and none otherwise.
            timex?.filter {
                this@ScheduleTimeX.hasTimex()
            }?.forEach {
                when {
                    // A one-element group yields a single point, stored with a null end.
                    it != null && it.size == 1 -> {
                        // 规则一：只有一个时间，判断该时间
                        it[0].also {
                            if (TimeUtils.isValidTimex(it)) {
                                val time = TimeUtils.formatTimeX(it)
                                if (time.isFutureTime()) {
                                    add(Pair(first = time, second = null))
                                }
                            }
                        }
                    }

                    // Only the first two strings are read; any further entries in the group are
                    // ignored.
                    it != null && it.size >= 2 -> {
                        if (it[0] != null && it[1] != null) {
                            if (TimeUtils.isValidTimex(it[0]) && TimeUtils.isValidTimex(it[1])) {
                                // 规则二：同时开始和结束时间，判断开始和结束时间
                                val start = TimeUtils.formatTimeX(it[0])
                                val end = TimeUtils.formatTimeX(it[1])
                                // A pair is added only when the end passes isFutureTime and
                                // start.isLaterThan(end) holds; if either fails, the group is
                                // dropped without notice.
                                if (end.isFutureTime() && start.isLaterThan(end))
                                    add(Pair(first = start, second = end))
                            }
                        } else {
                            // 规则三：只有开始或者结束时间之一，判断存在的那个时间
                            (if (it[0] == null) it[1] else it[0]).also {
                                if (TimeUtils.isValidTimex(it)) {
                                    val time = TimeUtils.formatTimeX(it)
                                    if (time.isFutureTime()) {
                                        add(Pair(first = time, second = null))
                                    }
                                }
                            }
                        }
                    }

                    else -> {}
                }
            }
        }.toList()
}
